// Stand-in for the chat SDK (not served): the body a message carries.
package com.hyphenate.chat;

public abstract class EMMessageBody {
}
