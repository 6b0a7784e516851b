/*
 * Declaration order fixes ordinal() and the order of values(), so reordering changes both.
 */
package com.ralnevan.android.social.jp;

/**
 * The documents that Service.openDocument can show. The two LITE ones are viewable without login.
 */
public enum DocumentType {
    LEGAL,
    AGREEMENT,
    CONTACT,
    SMS_VERIFICATION,
    TOS_LITE,
    AGREEMENT_LITE
}
