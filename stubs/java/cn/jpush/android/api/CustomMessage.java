/* Stand-in for the push SDK's CustomMessage. */
package cn.jpush.android.api;

public class CustomMessage {
}
