// Stand-in for the OPPO push SDK (mcssdk; a push service run from its maker's servers): an app
// notification message (AppMessage), named as the code calls it: f() content.
package be;

public class b_2 {
    private final String content;

    public b_2(String content) { this.content = content; }

    public String f() { return content; }
}
