package ru.ixmelin.obraztsov_develop.codesamples.BasicTypes;

/**
 * One programming language of the database with its example counts and its discussion page.
 */
public class LangType {
    public int id_lang;
    public String name;
    public boolean is_ready;
    public int samples_count;
    public int free_count;
    public String page;

    public LangType(int id_lang, String name, boolean is_ready, int samples_count, int free_count, String page) {
        this.id_lang = id_lang;
        this.name = name;
        this.is_ready = is_ready;
        this.samples_count = samples_count;
        this.free_count = free_count;
        this.page = page;
    }

    /**
     * A ready language with paid examples, i.e. fewer free examples than all.
     */
    public boolean needBought() {
        return is_ready && free_count < samples_count;
    }
}
