// Stand-in for the chat SDK (not served): a group's shared file, named only by a listener method.
package com.hyphenate.chat;

public class EMMucSharedFile {
}
