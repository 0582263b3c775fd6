package com.velrevik.core.model

enum class MailFolder(val key: String, val label: String) {
    Inbox("inbox", "Inbox"),
    Starred("starred", "Starred"),
    Sent("sent", "Sent"),
    Drafts("drafts", "Drafts"),
    Spam("spam", "Spam"),
    Trash("trash", "Trash");

    companion object {
        fun fromKey(key: String): MailFolder = entries.find { it.key == key } ?: Inbox
    }
}
