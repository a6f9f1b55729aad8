// Stand-in: XEP-0184 receipt callback for Smack 3.2.1, whose smackx lacks this package.
package org.jivesoftware.smackx.receipts;

public interface ReceiptReceivedListener {
    void onReceiptReceived(String fromJid, String toJid, String receiptId);
}
