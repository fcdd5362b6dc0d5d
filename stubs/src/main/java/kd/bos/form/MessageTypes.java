// Stand-in for the platform's MessageTypes: the kinds of message box the client shows.
package kd.bos.form;

public enum MessageTypes {
    Default
}
