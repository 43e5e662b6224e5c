// Stand-in for the OPPO push SDK (mcssdk; a push service run from its maker's servers): a
// transmitted message (SptDataMessage), named as the code calls it: b() content.
package be;

public class g_2 {
    private final String content;

    public g_2(String content) { this.content = content; }

    public String b() { return content; }
}
