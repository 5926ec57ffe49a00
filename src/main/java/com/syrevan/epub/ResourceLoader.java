package com.syrevan.epub;

/**
 * The script that every page of the book gets, and the library's version.
 */
class ResourceLoader {
    private static final String VERSION = "1.0.0";

    // startPage() runs as a page's spread comes to the front, stopPage() as it leaves it.
    private static final String SCRIPT = ""
            + "function startPage() {\n"
            + "    var media = document.querySelectorAll('audio[autoplay],video[autoplay]');\n"
            + "    for (var i = 0; i < media.length; i++) media[i].play();\n"
            + "}\n"
            + "function stopPage() {\n"
            + "    var media = document.querySelectorAll('audio,video');\n"
            + "    for (var i = 0; i < media.length; i++) media[i].pause();\n"
            + "}\n";

    static String getScriptContent() {
        return SCRIPT;
    }

    static String getVersionString() {
        return VERSION;
    }
}
