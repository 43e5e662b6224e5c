// Stand-in for the Getui push SDK (a push service run from its maker's servers): a command result
// (the code only takes it as a parameter).
package com.igexin.sdk.message;

public class GTCmdMessage {
}
