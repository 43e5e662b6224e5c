// Stand-in for the OPPO push SDK (mcssdk; a push service run from its maker's servers): a command
// message (CommandMessage), named as the code calls it: a() content.
package be;

public class a_2 {
    private final String content;

    public a_2(String content) { this.content = content; }

    public String a() { return content; }
}
