package com.velrevik.core.auth

/** Every language the app ships. */
val VELREVIK_LOCALES: List<VelrevikLocale> = listOf(
    VelrevikLocale("en", "English", "English"),
    VelrevikLocale("ar", "العربية", "Arabic", rtl = true),
    VelrevikLocale("de", "Deutsch", "German"),
    VelrevikLocale("el", "Ελληνικά", "Greek"),
    VelrevikLocale("fa", "فارسی", "Persian", rtl = true),
    VelrevikLocale("fil", "Filipino", "Filipino"),
    VelrevikLocale("fr", "Français", "French"),
    VelrevikLocale("it", "Italiano", "Italian"),
    VelrevikLocale("ja", "日本語", "Japanese"),
    VelrevikLocale("nl", "Nederlands", "Dutch"),
    VelrevikLocale("ro", "Română", "Romanian"),
    VelrevikLocale("ru", "Русский", "Russian"),
    VelrevikLocale("sv", "Svenska", "Swedish"),
    VelrevikLocale("tr", "Türkçe", "Turkish"),
    VelrevikLocale("uk", "Українська", "Ukrainian"),
    VelrevikLocale("ur", "اردو", "Urdu", rtl = true),
    VelrevikLocale("vi", "Tiếng Việt", "Vietnamese"),
    VelrevikLocale("zh-CN", "简体中文", "Chinese (Simplified)"),
    VelrevikLocale("zh-TW", "繁體中文", "Chinese (Traditional)"),
)

/** The set of tags the app accepts. A preference we do not recognise is ignored, not applied. */
val VELREVIK_LOCALE_TAGS: Set<String> = VELREVIK_LOCALES.map { it.tag }.toSet()

/**
 * Matching is exact and case-sensitive: "zh-CN" matches, but "zh-cn" and "zh" return null. A null
 * tag also returns null. Tags are compared against the same list that VELREVIK_LOCALE_TAGS is built
 * from, so both agree on what is supported.
 */
fun velrevikLocale(tag: String?): VelrevikLocale? = VELREVIK_LOCALES.firstOrNull { it.tag == tag }
