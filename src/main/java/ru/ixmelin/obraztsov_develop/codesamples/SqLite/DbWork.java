/*
 * Gives read-only access to a bundled SQLite database of code samples, arranged as a topic tree
 * per programming language and per interface locale. A DataBaseHelper opens the database on first
 * query and the handle is then reused; the language list, colour map and locale list are likewise
 * cached after their first read. The public "current" methods take the selected topic, language
 * and locale from static WorkLib fields and pass them to private query builders, which concatenate
 * SQL text and turn cursor rows into LangType, TopicType, LocaleInfo or an HTML page. Stored text
 * such as examples, descriptions and topic names goes through Crypt.unCrypt before use, and search
 * terms are matched both plain and Crypt.crypt-encoded. Topic queries join the topic table to
 * itself up to maxHierarchyLevel times, both to collect ancestor names and to keep only topics
 * that have examples somewhere below them.
 */
package ru.ixmelin.obraztsov_develop.codesamples.SqLite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ixmelin.obraztsov_develop.codesamples.BasicTypes.LangType;
import ru.ixmelin.obraztsov_develop.codesamples.BasicTypes.LocaleInfo;
import ru.ixmelin.obraztsov_develop.codesamples.BasicTypes.TopicType;
import ru.ixmelin.obraztsov_develop.codesamples.R;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.Crypt;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.HtmlWork;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;

public class DbWork {

    private Context mContext;
    private String mDbName;
    /**
     * Opened on first use by getDataBase and shared by every query in this class.
     */
    private SQLiteDatabase mDataBase;

    /**
     * Lazily filled caches; null means not yet read, and an empty result is cached as well, so it
     * is not queried again.
     */
    private List<LangType> mLangList;
    private Map<String, String> mColors;
    /**
     * Depth of the self-joined topic chain: addHierarchyFields adds ancestor aliases t2..t10, and
     * getSqlActualTopic looks for examples down to ten levels of descendants.
     */
    private int maxHierarchyLevel = 10;

    public DbWork (Context context, String dbName) {
        mContext = context;
        mDbName = dbName;
    }

    /**
     * Opens the database only once; the readable handle is kept in mDataBase for all later
     * queries.
     */
    private SQLiteDatabase getDataBase() {
        if (mDataBase == null) {
            DataBaseHelper dataBaseHelper = new DataBaseHelper (mContext, mDbName);
            mDataBase = dataBaseHelper.getReadableDatabase();
        }
        return mDataBase;
    }

    public List<LangType> getLangList() {
        if (mLangList == null)
            mLangList = getLangListFromDb();
        return mLangList;
    }

    /**
     * Keys are six-digit hex light colours and values are their dark counterparts, as built by
     * getColorsFromDb.
     */
    public Map<String, String> getColors() {
        if (mColors == null) {
            mColors = getColorsFromDb();
        }
        return mColors;
    }

    /**
     * Reads the version stored in the parameter row with id 1; returns 0 when that row is absent.
     */
    public double getDbVersion() {
        Cursor cursor = getDataBase().rawQuery(
                "select version " +
                        "from parameter " +
                        "where " +
                        "  parameter.id = 1", null
        );
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null)
                cursor.close();
            return 0;
        }
        cursor.moveToFirst();
        double version = cursor.getDouble(0);
        cursor.close();
        return version;
    }

    /**
     * Uses the HTML topic id (not the list topic id) together with the selected language and
     * WorkLib.current_local as given, without the "-" to "en" mapping of getCurrentLocal.
     */
    public String getCurrentHtmlCode(boolean withUrl) {
        return getHtmlCode(WorkLib.current_html_id_topic, WorkLib.current_id_lang, WorkLib.current_local, withUrl);
    }

    public List<TopicType> getCurrentTopicList() {
        return getTopicList(WorkLib.current_id_topic, WorkLib.current_id_lang, this.getCurrentLocal());
    }

    public List<TopicType> searchCurrentTopicList(String request) {
        return searchTopicList(request, WorkLib.current_id_lang, this.getCurrentLocal());
    }

    public String getCurrentTopicCaption(boolean isHtmlTopic) {
        int idTopic = isHtmlTopic ? WorkLib.current_html_id_topic : WorkLib.current_id_topic;
        // Topic id 0 is the root, which has no database row, so the app title resource is shown
        // instead.
        if (idTopic == 0) {
            // Home Topic
            return mContext.getString(R.string.main_title);
        } else {
            return getTopicCaption(idTopic, WorkLib.current_id_lang, this.getCurrentLocal(), true);
        }
    }

    /**
     * Smoke test of the opened database: reads locales, builds the current page, runs a sample
     * search and lists topics. The search result only matters if it throws, because testTopic is
     * then replaced by the topic list. The database counts as usable when nothing throws, at least
     * one locale exists, and either topics or HTML were produced.
     */
    public boolean isCorrect ()  {
        List<TopicType> testTopic = new ArrayList<>();
        List<LocaleInfo> testLocal = new ArrayList<>();
        String testHtml = null;
        boolean error = false;

        try {
            testLocal = this.getLocals();
            testHtml = this.getCurrentHtmlCode(true);
            testTopic = this.searchCurrentTopicList("let");
            testTopic = this.getCurrentTopicList();
        } catch (Exception e) {
            error = true;
        }

        if (error || testLocal.size() == 0 || (testTopic.size() == 0 && testHtml == null))
            return false;
        else
            return true;
    }

    /**
     * count(*) returns exactly one row, so moveToFirst always lands on a value; true when any
     * topic has a nonzero need_pay.
     */
    public boolean payTopicExists() {
        Cursor cursor = getDataBase().rawQuery(
                "select count(*) " +
                        "from topic " +
                        "where " +
                        "  topic.need_pay <> 0", null
        );
        cursor.moveToFirst();
        boolean exists = cursor.getInt(0) > 0;
        cursor.close();
        return exists;
    }


    /**
     * Builds the page for one topic in one language. img_url_all and img_title_all take the
     * minimum image over the topic's examples in every language, as a fallback when this
     * language's example has none. Descriptions are joined in four variants: topic in the locale,
     * topic in English, parent topic in the locale, parent in English; the cursor overload tries
     * them in that order.
     */
    private String getHtmlCode (int idTopic, int idLang, String local, boolean withUrl) {
        String sql =
                "select " +
                        "example.example, example.url, example.img_url, example.img_title, " +
                        "(  " +
                        "  select min(example.img_url)  " +
                        "  from example   " +
                        "  where " +
                        "      example.id_topic = " + idTopic +
                        ") as img_url_all, " +
                        "(  " +
                        "  select min(example.img_title)  " +
                        "  from example   " +
                        "  where " +
                        "      example.id_topic = " + idTopic +
                        ") as img_title_all, " +
                        "  description.description,  " +
                        "  description_en.description AS description_en, " +
                        "  description_p.description AS description_p, " +
                        "  description_p_en.description AS description_p_en, " +
                        "  example.result " +
                        "from example " +
                        "inner join topic on " +
                        "  topic.id_topic = example.id_topic " +
                        "left join description on " +
                        "  description.id_topic = example.id_topic and " +
                        "  description.id_lang = example.id_lang and " +
                        "  description.local = '" + local + "' " +
                        "left join description AS description_en on " +
                        "  description_en.id_topic = example.id_topic and " +
                        "  description_en.id_lang = example.id_lang and " +
                        "  description_en.local = 'en' " +
                        "left join description AS description_p on " +
                        "  description_p.id_topic = topic.id_topic_parent and " +
                        "  description_p.id_lang = example.id_lang and " +
                        "  description_p.local = '" + local + "' " +
                        "left join description AS description_p_en on " +
                        "  description_p_en.id_topic = topic.id_topic_parent and " +
                        "  description_p_en.id_lang = example.id_lang and " +
                        "  description_p_en.local = 'en' " +
                        "where " +
                        "  example.id_topic = " + idTopic + " and " +
                        "  example.id_lang = " + idLang;

        Cursor cursor = getDataBase().rawQuery(sql, null);
        return getHtmlCode(cursor, withUrl);
    }

    /**
     * With a language fixed by WorkLib.getIdLang() (not -1) only that row is read, otherwise every
     * language. samples_count counts non-empty examples of the language; free_count counts only
     * those whose topic has need_pay = 0.
     */
    private List<LangType> getLangListFromDb () {
        List<LangType> langList = new ArrayList<>();

        // Select languages list
        int id_lang = WorkLib.getIdLang();
        String sql = id_lang != -1 ?
            "select " +
            "  id_lang, lang, is_ready, page, " +
            "  (  " +
            "    select count(*)  " +
            "    from example  " +
            "    where " +
            "      example.id_lang = lang.id_lang and" +
            "      example.example is not null and" +
            "      example.example <> ''" +
            "  ) samples_count, " +
            "  (  " +
            "    select count(*)  " +
            "    from example  " +
            "    inner join topic on " +
            "      example.id_topic = topic.id_topic " +
            "    where " +
            "      example.id_lang = lang.id_lang and" +
            "      example.example is not null and" +
            "      example.example <> '' and" +
            "      topic.need_pay = 0" +
            "  ) free_count " +
            "from lang where id_lang = " + id_lang + " "
            : "select " +
            "  id_lang, lang, is_ready, page, " +
            "  (  " +
            "    select count(*)  " +
            "    from example  " +
            "    where " +
            "      example.id_lang = lang.id_lang and" +
            "      example.example is not null and" +
            "      example.example <> ''" +
            "  ) samples_count, " +
            "  (  " +
            "    select count(*)  " +
            "    from example  " +
            "    inner join topic on " +
            "      example.id_topic = topic.id_topic " +
            "    where " +
            "      example.id_lang = lang.id_lang and" +
            "      example.example is not null and" +
            "      example.example <> '' and" +
            "      topic.need_pay = 0" +
            "  ) free_count " +
            "from lang ";

        // Both branches end with a space, so the ORDER BY can be appended to either.
        sql = sql + "order by id_lang";
        Cursor cursor = getDataBase().rawQuery(sql, null);
        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            int id_lang_l = cursor.getInt(0);
            String lang = cursor.getString(1);
            boolean is_ready = cursor.getInt(2) > 0;
            String page = cursor.getString(3);
            int samples_count = cursor.getInt(4);
            int free_count = cursor.getInt(5);

            langList.add(new LangType(id_lang_l, lang, is_ready, samples_count, free_count, page));
            cursor.moveToNext();
        }
        cursor.close();
        return langList;
    }

    private Map<String, String> getColorsFromDb () {
        Map<String, String> colorList = new HashMap<>();

        String sql =
                "select " +
                        "    red, green, blue, " +
                        "    red_dark, green_dark, blue_dark " +
                        "from color ";

        Cursor cursor = getDataBase().rawQuery(sql, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            int red = cursor.getInt(0);
            int green = cursor.getInt(1);
            int blue = cursor.getInt(2);
            int red_dark = cursor.getInt(3);
            int green_dark = cursor.getInt(4);
            int blue_dark = cursor.getInt(5);
            // Alpha 0 leaves the int as red<<16 | green<<8 | blue, e.g. 255,128,0 gives 0xFF8000,
            // which getColor turns into "FF8000".
            int color = Color.argb(0, red, green, blue);
            int color_dark = Color.argb(0, red_dark, green_dark, blue_dark);
            color = Math.abs(color);
            color_dark = Math.abs(color_dark);
            // Rows with the same light colour overwrite each other, so the last row read wins.
            colorList.put(getColor(color), getColor(color_dark));
            cursor.moveToNext();
        }

        cursor.close();
        return colorList;
    }

    /**
     * Pads the hex text with leading zeros to six digits: 0x00FF00 is 65280, Integer.toString
     * gives "FF00", and the loop runs while the length is under 6, giving "00FF00".
     */
    private String getColor(int color) {
        String currentColor = Integer.toString(color, 16).toUpperCase();
        while ((currentColor.length() + 1) <= 6)
            currentColor = "0" + currentColor;
        return currentColor;
    }

    /**
     * Columns 1 to 4 feed getTopicName; column 0 is the parent id used for the recursive call.
     */
    private String getTopicCaption(int id_topic, int id_lang, String local, Boolean existParent) {
        // Возвращает название темы, при existParent - с названием родительской темы, если оно помещается

        // Select current topic
        String sql =
            "select topic.id_topic_parent, topic.topic_" + local + ", topic_lang.topic_" + local + ", \n" +
            "       topic.topic_en, topic_lang.topic_en \n" +
            "from topic \n" +
            "left join topic_lang on \n" +
            "  topic_lang.id_topic = topic.id_topic and \n" +
            "  topic_lang.id_lang = " + id_lang + " \n" +
            "where topic.id_topic = " + id_topic;

        Cursor cursor = getDataBase().rawQuery(sql, null);
        cursor.moveToFirst();
        // "Home"
        String topic = "";

        if (cursor != null && cursor.getCount() > 0)
            topic = getTopicName(cursor, 1);

        // Add parent
        if (existParent) {
            // The recursive call passes existParent = false, so it goes up exactly one level; when
            // the parent has no row it yields an empty string and nothing is appended.
            String topicBase = getTopicCaption(cursor.getInt(0), id_lang, local, false);

            if (topicBase.length() > 0)
                if (topic.length() > 10) {
                    if((topic.length() + topicBase.length()) <= 25)
                        topic = topic + "/" + topicBase;
                } else
                    topic = topic + "/" + topicBase;
        }

        cursor.close();
        return topic;
    }

    /**
     * Only the first row is used. An empty or null cursor gives HtmlWork.getHtml(""). With withUrl
     * false the result is just the decoded example, and the URL, images, result and description
     * are read but not used.
     */
    private String getHtmlCode(Cursor cursor, boolean withUrl) {
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null)
                cursor.close();
            return HtmlWork.getHtml("");
        }

        cursor.moveToFirst();
        String html = cursor.getString(0);
        String url = cursor.getString(1);
        String img = cursor.getString(2);
        String img_title = cursor.getString(3);
        String img_all = cursor.getString(4);
        String img_title_all = cursor.getString(5);
        String description = cursor.getString(6);
        String description_en = cursor.getString(7);
        String description_p = cursor.getString(8);
        String description_p_en = cursor.getString(9);
        String result = cursor.getString(10);

        // The example's own image and title win, and the topic-wide minimum fills in when they are
        // null.
        img_all = img != null ? img : img_all;
        img_title_all = img_title != null ? img_title : img_title_all;
        html = html != null ? html : "";
        result = result != null ? result : "";

        String contentHtml = Crypt.unCrypt(html);

        // Select description
        String descriptionText = Crypt.unCrypt(description);
        if (descriptionText.length() == 0)
            descriptionText = Crypt.unCrypt(description_en);
        if (descriptionText.length() == 0)
            descriptionText = Crypt.unCrypt(description_p);
        if (descriptionText.length() == 0)
            descriptionText = Crypt.unCrypt(description_p_en);

        String resultText = Crypt.unCrypt(result);

        if (withUrl)
            contentHtml = HtmlWork.getHtmlWithUrl(contentHtml, resultText, url, img_all, img_title_all, descriptionText);

        // Closed here because the caller hands the cursor over and does not close it.
        cursor.close();
        return contentHtml;

    }

    // Список дочерних разделов
    private List<TopicType> getTopicList(int id_topic, int id_lang, String local) {
        // Lists the direct children of id_topic that have an example in the language at some depth
        // below them, with ancestor names attached.
        List<TopicType> topicList = new ArrayList<>();

        // -1 means no language chosen: WorkLib's fixed language is taken, and language 1 when that
        // is also -1.
        if (id_lang == -1) {
            id_lang = WorkLib.getIdLang();
            id_lang = id_lang == -1 ? 1 : id_lang;
        }

        // Если есть примеры в разделе или в субразделах любого уровня, раздел должен быть включен в список
        // Если нет примеров в разделе и субразделах, раздел должен быть исключен из списка

        String sqlActualTopic = getSqlActualTopic(id_topic, id_lang);
        // Column layout read by getTopicFromCursor: 0 id, 1 parent, 2 need_pay, 3 to 6 the four
        // name variants, 7 own example present, 8 some child has an example, then topic2..topic10
        // from [fieldList] as columns 9 to 17.
        String sql =
                "select t1.id_topic, t1.id_topic_parent, t1.need_pay, t1.topic_" + local + ", \n  " +
                        "topic_lang.topic_" + local + ", t1.topic_en, topic_lang.topic_en, \n  " +
                        "example.example is not null, \n" +
                        "( \n" +
                        "  select count(*) \n" +
                        "  from topic \n" +
                        "  inner join example on \n" +
                        "    example.id_topic = topic.id_topic and \n" +
                        "    example.id_lang = " + id_lang + " \n" +
                        "  where topic.id_topic_parent = t1.id_topic \n" +
                        ") > 0 \n " +
                        "[fieldList] from topic t1\n" +
                        "left join example on \n" +
                        "  example.id_topic = t1.id_topic and \n" +
                        "  example.id_lang = " + id_lang + " " +
                        "left join topic_lang on \n" +
                        "  topic_lang.id_topic = t1.id_topic and \n" +
                        "  topic_lang.id_lang = " + id_lang + " \n" +
                        "[leftJoinList]" +
                        "where t1.id_topic_parent = " + id_topic +
                        "   and t1.id_topic in (" + sqlActualTopic + ")\n";

        // Must run before the query, because the [fieldList] and [leftJoinList] placeholders are
        // not valid SQL.
        sql = addHierarchyFields(sql, local);

        Cursor rowListCursor;
        // For non-SQL mode, rows come ordered by the localized name and are then sorted again by
        // TopicType's own ordering; in SQL mode the database id order is kept.
        if (!WorkLib.isSqlType())
            sql = sql + "order by t1.topic_" + local;
        else
            sql = sql + "order by t1.id_topic";

        rowListCursor = getDataBase().rawQuery(sql, null);
        rowListCursor.moveToFirst();

        // Разделы

        if (rowListCursor != null) {
            do {
                if (rowListCursor.isAfterLast())
                    break;

                topicList.add(getTopicFromCursor(rowListCursor));
                rowListCursor.moveToNext();

            } while (true);
        }

        rowListCursor.close();

        if (!WorkLib.isSqlType())
            Collections.sort(topicList);

        return topicList;
    }

    // Поиск в разделах
    private List<TopicType> searchTopicList(String request, int id_lang, String local) {
        // Unlike getTopicList, column 7 counts only examples longer than 5 characters, and the
        // parent filter is replaced by the word search, so matches can come from any level of the
        // tree.
        List<TopicType> topicList = new ArrayList<>();

        String sql =
                "select t1.id_topic, t1.id_topic_parent, t1.need_pay, t1.topic_" + local + ", \n" +
                        "  topic_lang.topic_" + local + ", t1.topic_en, topic_lang.topic_en, \n" +
                        "( \n" +
                        "  select count(*) \n" +
                        "  from example \n" +
                        "  where example.id_topic = t1.id_topic and \n" +
                        "     example.id_lang = " + id_lang + " and \n" +
                        "     example.example is not null and \n" +
                        "     LENGTH(example.example) > 5 \n" +
                        ") > 0, \n" +
                        "( \n" +
                        "  select count(*) \n" +
                        "  from topic \n" +
                        "  inner join example on \n" +
                        "    example.id_topic = topic.id_topic and \n" +
                        "    example.id_lang = " + id_lang + " \n" +
                        "  where topic.id_topic_parent = t1.id_topic \n" +
                        ") > 0 \n " +
                        "[fieldList] from topic t1 \n" +
                        "left join example on \n" +
                        "  example.id_topic = t1.id_topic and \n" +
                        "  example.id_lang = " + id_lang + " \n" +
                        "left join topic_lang on \n" +
                        "  topic_lang.id_topic = t1.id_topic and \n" +
                        "  topic_lang.id_lang = " + id_lang + " \n" +
                        "[leftJoinList]" +
                        "where " + getSearchWhereSql(request) + " \n" +
                        "order by t1.topic_" + local + "\n";

        sql = addHierarchyFields(sql, local);

        // getSearchWhereSql and getSearchWhereArgs must produce the same number of "?" and values
        // in the same order. With locale "ru" and the query "let it", 2 words × 6 variants × 5
        // LIKEs give 60 of each.
        Cursor rowListCursor = getDataBase().rawQuery(sql, getSearchWhereArgs(request));
        rowListCursor.moveToFirst();

        // Разделы

        if (rowListCursor != null) {
            do {
                if (rowListCursor.isAfterLast())
                    break;

                // Раздел добавляем, если он имеет подразделы или HTML
                TopicType topicType = getTopicFromCursor(rowListCursor);

                // Topics with neither a usable example nor a child holding one are left out of the
                // results.
                if (topicType.hasHtml || topicType.hasChild)
                    topicList.add(topicType);

                rowListCursor.moveToNext();

            } while (true);
        }

        rowListCursor.close();
        Collections.sort(topicList);
        return topicList;
    }

    /**
     * Cache for getLocals; null until the first call.
     */
    List<LocaleInfo> mLocalList;

    // Список названий языков
    public List<LocaleInfo> getLocals() {
        // Если список читался ранее, то берем его
        if (mLocalList != null)
            return mLocalList;

        mLocalList = new ArrayList<>();

        // Select languages list
        Cursor cursor = getDataBase().rawQuery("select " +
                "local, language, is_ready from local ", null);
        cursor.moveToFirst();

        if (cursor != null) {
            do {
                if (cursor.isAfterLast())
                    break;

                // Any nonzero is_ready counts as ready.
                boolean localReady = cursor.getInt(2) != 0;
                mLocalList.add(new LocaleInfo(cursor.getString(0), cursor.getString(1), localReady));
                cursor.moveToNext();

            } while (true);
        }

        cursor.close();
        return mLocalList;
    }

    /**
     * For local "ru" this adds ", t2.topic_ru topic2" up to topic10 and joins t2 as the parent of
     * t1, t3 as the parent of t2 and so on, so the extra columns hold ancestor names, nearest
     * first. Rows with fewer ancestors get nulls in the higher columns, where getTopicFromCursor
     * stops.
     */
    private String addHierarchyFields(String sql, String local) {
        String fieldList = "";
        String leftJoinList = "";
        for (int i = 2; i <= maxHierarchyLevel; i++) {
            fieldList += ", t" + i + ".topic_" + local + " topic" + i;
            leftJoinList += "left join topic t" + i + " on \n" +
                    "  t" + i + ".id_topic = t" + (i - 1) + ".id_topic_parent \n";
        }
        sql = sql.replace("[fieldList]", fieldList);
        sql = sql.replace("[leftJoinList]", leftJoinList);

        return sql;
    }

    /**
     * Each non-empty whitespace-separated word becomes a parenthesized OR group, and the groups
     * are joined with AND, so every word must match: "let it" gives "(…) and (…)". Empty tokens,
     * such as the one produced by leading spaces, are skipped here and in getSearchWhereArgs
     * alike.
     */
    private String getSearchWhereSql(String query) {
        String sql = "";
        for (String search : query.split("\\s+")) {
            if (search.length() != 0) {
                sql += sql != "" ? " and (" : "(";
                sql += getSearchWhereString(search) + ")";
            }
        }
        return sql;
    }

    // Значения параметров в порядке следования "?" в условии поиска
    private String[] getSearchWhereArgs(String query) {
        List<String> args = new ArrayList<>();
        // Must equal the number of LIKE clauses per block in getSearchWhereString: 5 with the
        // English columns added, 3 for locale "en".
        int likeCount = this.getCurrentLocal() != "en" ? 5 : 3;
        for (String search : query.split("\\s+")) {
            if (search.length() != 0) {
                // First letter upper case and the rest lower case, e.g. "lET" gives "Let",
                // alongside "let" and "LET".
                String request_1u = search.substring(0, 1).toUpperCase();
                if (search.length() > 1)
                    request_1u += search.substring(1).toLowerCase();
                // Each case variant is tried both Crypt.crypt-encoded and plain, since stored text
                // can be in either form.
                String[] values = {Crypt.crypt(search.toLowerCase()), search.toLowerCase(),
                        Crypt.crypt(search.toUpperCase()), search.toUpperCase(),
                        Crypt.crypt(request_1u), request_1u};
                // Each value is repeated likeCount times in a row, one for each "?" of a single
                // block, and blocks follow the same order as the values.
                for (String value : values)
                    for (int i = 0; i < likeCount; i++)
                        args.add("%" + value + "%");
            }
        }
        return args.toArray(new String[0]);
    }

    /**
     * One block holds LIKE tests on the localized topic and topic_lang names, the English names
     * when the locale is not "en", and the example text. The block is repeated six times joined by
     * "or", one for each value variant in getSearchWhereArgs.
     */
    private String getSearchWhereString(String request) {
        String result = "t1.topic_" + this.getCurrentLocal() + " like ? or " +
                " topic_lang.topic_" + this.getCurrentLocal() + " like ? or ";
        if (this.getCurrentLocal() != "en")
            result += " t1.topic_en like ? or " +
                    " topic_lang.topic_en like ? or ";
        result += " example.example like ?";

        String resultSearch = result;
        for (int i = 1; i < 6; i++)
            resultSearch += " or " + result;

        return resultSearch;
    }

    /**
     * Chains t1 (children of id_topic) down through t2 as a child of t1 up to t10, left-joining
     * each level to its examples e1..e10 in the language. A child qualifies if any level has an
     * example. DISTINCT removes the repeats these joins produce. The joins run downward here,
     * whereas addHierarchyFields joins upward.
     */
    private String getSqlActualTopic(int id_topic, int id_lang) {
        // Запрос для выборки разделов, в которых есть примеры в разделе или в субразделах указанного уровня
        // Если нет, раздел должен быть исключен из списка
        String sql = "";
        String whereSql = "";
        for (int topicLevel = 1; topicLevel <= maxHierarchyLevel; topicLevel++) {
            if (topicLevel > 1) {
                sql += "left join topic t" + topicLevel + " on \n " +
                        "  t" + topicLevel + ".id_topic_parent = t" + (topicLevel - 1) + ".id_topic \n";
            }
            sql += "left join example e" + topicLevel + " on \n " +
                    "  e" + topicLevel + ".id_topic = t" + topicLevel + ".id_topic and \n" +
                    "  e" + topicLevel + ".id_lang = " + id_lang + " \n";

            whereSql += (whereSql == "" ? "" : " or ") + " e" + topicLevel + ".example is not null";
        }

        sql = "select distinct t1.id_topic \n" +
                "from topic t1 \n" +
                sql +
                "where t1.id_topic_parent = " + id_topic + "   and \n" +
                "(" + whereSql + ")";
        return sql;
    }

    private TopicType getTopicFromCursor(Cursor topicsListCursor) {

        int topicId = topicsListCursor.getInt(0);
        int parentTopicId = topicsListCursor.getInt(1);
        boolean needPay = topicsListCursor.getInt(2) != 0;
        String topicName = getTopicName(topicsListCursor, 3);
        // hasChild needs column 8 to exist. hasHtml is cleared for topics with children, so such a
        // topic is shown as a branch even if it has its own example.
        boolean hasChild = topicsListCursor.getColumnCount() > 8 ? topicsListCursor.getInt(8) > 0 : false;
        boolean hasHtml = topicsListCursor.getInt(7) > 0 && !hasChild;

        List<String> hierarchyFields = new ArrayList<String>();

        if (topicsListCursor.getColumnCount() > 8) {
            // Reads columns 9 to 17 (topic2..topic10) and stops at the first null, i.e. past the
            // topmost ancestor.
            for (int i = 9; i < maxHierarchyLevel + 8; i++) {
                String fieldValue = topicsListCursor.getString(i);
                if (fieldValue == null)
                    break;
                hierarchyFields.add(Crypt.unCrypt(fieldValue));
            }
        }

        return new TopicType(topicId, parentTopicId, topicName, needPay, hasHtml, hasChild, hierarchyFields);
    }

    /**
     * Reads four columns from iColumn: locale name, per-language locale override, English name,
     * per-language English override.
     */
    private String getTopicName(Cursor rowListCursor, int iColumn) {
        String topicName = rowListCursor.getString(iColumn);
        String topicLangName = rowListCursor.getString(iColumn+1);
        String topicEnName = rowListCursor.getString(iColumn+2);
        String topicLangEnName = rowListCursor.getString(iColumn+3);

        // A non-empty per-language override replaces the general name; English falls back to "no
        // name", and the locale name falls back to English.
        topicName = (topicLangName == null || topicLangName.length() == 0) ? topicName : topicLangName;
        topicEnName = (topicLangEnName == null || topicLangEnName.length() == 0) ? topicEnName : topicLangEnName;
        topicEnName = topicEnName != null && topicEnName.length() != 0 ? topicEnName : "no name";

        topicName = topicName == null || topicName.length() == 0 ? topicEnName : topicName;
        topicName = Crypt.unCrypt(topicName);
        // For a locale not marked ready the English name is appended when it differs, e.g. "Циклы
        // / Loops"; an identical English name is not repeated.
        if (!WorkLib.local_ready) {
            String topicEnNameUtf = Crypt.unCrypt(topicEnName);
            if (!topicEnNameUtf.equals(topicName))
                topicName = topicName + " / " + topicEnNameUtf;
        }

        return topicName;
    }

    /**
     * Supplies the column suffix for topic_<local>; every query here that picks a localized topic
     * column gets it through this method.
     */
    private String getCurrentLocal() {
        return (WorkLib.current_local == "-") ? "en" : WorkLib.current_local;
    }
}
