package ru.ixmelin.obraztsov_develop.codesamples.BasicTypes;

/**
 * One interface locale of the database: its code (the topic_<local> column suffix), its name and
 * whether its titles are translated.
 */
public class LocaleInfo {
    public String local;
    public String language;
    public boolean isReady;

    public LocaleInfo(String local, String language, boolean isReady) {
        this.local = local;
        this.language = language;
        this.isReady = isReady;
    }
}
