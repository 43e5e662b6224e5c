// Stand-in for the OPPO push SDK (mcssdk; a push service run from its maker's servers): a
// subscription entry (SubscribeResult), named as the code calls it; the code only passes lists of
// it.
package be;

public class h_2 {
}
