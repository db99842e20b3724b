/*
 * Operations a host can call on its content fragments: reload, topic id lookup and search.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

public interface FragmentInterface {
    void reload();
    int getIdTopic();
    void search(String query);
}
