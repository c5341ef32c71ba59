/*
 * Holds the service provider's identity and contact details, the versions of the legal documents,
 * yes/no flags describing what the app does, and Polish summaries of the privacy policy, terms, AI
 * transparency and accessibility. Every member is a fixed value, so the object keeps no changing
 * state and nothing has to be called in any order.
 */
package pl.priviza.core

// Dane usługodawcy, flagi zgodności oraz streszczenia dokumentów prawnych.

object LegalCompliance {
    const val COMPANY_NAME = "\"EXAMPLECO\" Spółka z ograniczoną odpowiedzialnością"
    const val COMPANY_SHORT_NAME = "EXAMPLECO Sp. z o.o."
    const val CUSTOMER_SUPPORT_EMAIL = "biuro@exampleco.example"
    /**
     * Same text as ADDRESS but written as a separate literal, so editing one leaves the other
     * unchanged.
     */
    const val BUSINESS_CORRESPONDENCE_ADDRESS =
        "ul. Przykładowa 1/1, 00-000 Przykładowo"
    const val DOMAIN = "https://www.exampleco.example"
    const val KRS = "0000000000"
    const val NIP = "0000000000"
    const val REGON = "000000000"
    const val SHARE_CAPITAL = "50 000,00 zł"
    const val ADDRESS = "ul. Przykładowa 1/1, 00-000 Przykładowo"
    const val COUNTRY = "Polska"
    const val APPLICABLE_LAW = "Prawo polskie oraz prawo Unii Europejskiej"
    /**
     * The six contact addresses from here down all alias CUSTOMER_SUPPORT_EMAIL, so changing that
     * one value changes all of them; give one its own literal to split it off.
     */
    const val LEGAL_CONTACT_EMAIL = CUSTOMER_SUPPORT_EMAIL
    const val PRIVACY_CONTACT_EMAIL = CUSTOMER_SUPPORT_EMAIL
    const val COMPLAINT_EMAIL = CUSTOMER_SUPPORT_EMAIL
    const val ACCESSIBILITY_CONTACT_EMAIL = CUSTOMER_SUPPORT_EMAIL
    const val DSA_CONTACT_EMAIL = CUSTOMER_SUPPORT_EMAIL
    const val SUBSCRIPTION_CANCELLATION_EMAIL = CUSTOMER_SUPPORT_EMAIL
    const val CUSTOMER_SUPPORT_PHONE = "+48 00 000 00 00"

    /**
     * Each document carries its own version string, so one can be bumped without touching the
     * others.
     */
    const val TERMS_VERSION = "1.0.0"
    const val PRIVACY_POLICY_VERSION = "1.0.0"
    const val AI_SYSTEM_CARD_VERSION = "1.0.0"
    const val EFFECTIVE_DATE = "2026-10-12"

    /**
     * These flags are const, so every check against them is settled when the app is built; only
     * four are true: consumer service, artificial intelligence, accessibility act and minors.
     */
    const val IS_CONSUMER_SERVICE = true
    const val USES_ADVERTISING = false
    const val USES_REWARDED_ADVERTISING = false
    const val USES_SUBSCRIPTIONS = false
    const val USES_AUTOMATED_RENEWAL = false
    const val USES_PERSONALIZED_PRICING = false
    const val USES_PROFILING = false
    const val USES_MARKETING_COMMUNICATION = false
    const val HAS_DATA_PROTECTION_OFFICER = false
    const val TRANSFERS_DATA_OUTSIDE_EEA = false
    const val USES_ARTIFICIAL_INTELLIGENCE = true

    const val ACCESSIBILITY_ACT_APPLICABLE = true
    const val ALLOWS_USER_GENERATED_CONTENT = false

    const val ALLOWS_MINORS = true

    /**
     * A val rather than const because trimIndent is a function call; it runs once when the object
     * is initialised, stripping the shared leading indentation and the first and last blank lines.
     */
    val PRIVACY_SUMMARY = """
        1. 100% PRYWATNOŚĆ OFFLINE: Wszystkie modele sztucznej inteligencji (LLM, rozpoznawanie mowy Whisper, synteza głosu Piper, detekcja głosu Silero VAD, detekcja obecności) działają całkowicie lokalnie na Twoim urządzeniu.
        2. BRAK CHMURY I BRAK TELEMETRII: Żadne dane audio z mikrofonu, klatki obrazu z kamery, treść rozmów ani Twoje dane osobowe nie są przesyłane na serwery zewnętrzne ani do chmury.
        3. PAMIĘĆ LOKALNA: Pamięć asystenta jest szyfrowana algorytmem AES-256-GCM przy użyciu Android Keystore. Zapis każdego wspomnienia wymaga Twojej wyraźnej zgody. W każdej chwili możesz wyświetlić, wyeksportować lub nieodwracalnie usunąć wszystkie wspomnienia.
        4. KAMERA I MIKROFON: Kamera i mikrofon są domyślnie wyłączone. Działają wyłącznie podczas aktywnej interakcji, a przetwarzanie odbywa się w ulotnej pamięci RAM (brak zapisu surowych nagrań na dysku).
        5. PRAWA UŻYTKOWNIKA (RODO): Masz pełne prawo do wglądu, eksportu (format JSON) oraz natychmiastowego usunięcia wszystkich danych jednym dotknięciem w zakładce Pamięć i Opcje.
    """.trimIndent()

    /**
     * The provider details here are typed out rather than built from COMPANY_NAME, KRS, NIP and
     * the other constants, so they must be edited by hand whenever those change.
     */
    val TERMS_SUMMARY = """
        1. USŁUGODAWCA: "EXAMPLECO" Spółka z ograniczoną odpowiedzialnością z siedzibą w Przykładowie (ul. Przykładowa 1/1, 00-000 Przykładowo), KRS: 0000000000, NIP: 0000000000, REGON: 000000000, kapitał zakładowy: 50 000,00 zł. Kontakt: biuro@exampleco.example.
        2. CHARAKTER USŁUGI: AI Companion to lokalna aplikacja mobilna asystenta AI służąca do rozmowy, ćwiczenia pamięci i rozrywki, działająca w oparciu o lokalne modele językowe na urządzeniu użytkownika.
        3. ZASADY KORZYSTANIA: Aplikacja jest bezpłatna i nie zawiera reklam ani płatnych subskrypcji.
        4. OGRANICZENIA SZTUCZNEJ INTELIGENCJI (AI ACT): Modele AI generują odpowiedzi probabilistycznie. Odpowiedzi mają charakter wyłącznie informacyjny i rozrywkowy, i nie stanowią porad medycznych, prawnych ani finansowych.
        5. REKLAMACJE: Wszelkie uwagi i reklamacje można zgłaszać drogą elektroniczną na adres: biuro@exampleco.example. Zgłoszenia rozpatrywane są w terminie do 14 dni roboczych.
    """.trimIndent()

    /**
     * Plain text with no interpolation; the model names it lists are not read from any other value
     * in this object.
     */
    val AI_TRANSPARENCY_INFO = """
        OŚWIADCZENIE O PRZEJRZYSTOŚCI SZTUCZNEJ INTELIGENCJI (EU AI ACT):
        • Niniejsza aplikacja wykorzystuje lokalne modele generatywne sztucznej inteligencji (m.in. Qwen / Bielik skompilowane dla llama.cpp, Whisper dla mowy, Piper dla syntezy głosu oraz TFLite dla geometrii obecności).
        • Komunikujesz się bezpośrednio z modelem AI, a nie z człowiekiem.
        • Modele działają w sposób deterministyczny w zakresie priorytetów prywatności (polecenia prywatności mają bezwzględny priorytet nad generowaniem LLM).
        • Wyniki AI mogą zawierać nieścisłości („halucynacje”). Aplikacja nie prowadzi zautomatyzowanego podejmowania decyzji wywołującego skutki prawne.
    """.trimIndent()

    /**
     * The contact address is literal text, not ACCESSIBILITY_CONTACT_EMAIL, so the two can drift
     * apart.
     */
    val ACCESSIBILITY_INFO = """
        DOSTĘPNOŚĆ (POLSKI AKT O DOSTĘPNOŚCI / WCAG 2.2 AA):
        • Aplikacja została zaprojektowana z zachowaniem wysokiego kontrastu, skalowalnych czcionek oraz pełnego wsparcia dla czytników ekranu (TalkBack) poprzez semantyczne etykiety semantics.
        • Wszelkie uwagi dotyczące dostępności prosimy kierować na adres: biuro@exampleco.example.
    """.trimIndent()
}
