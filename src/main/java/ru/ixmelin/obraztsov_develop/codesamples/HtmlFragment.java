/*
 * Displays the current topic's code as HTML in a WebView, with buttons to share its text, toggle
 * line wrapping and, on tablets, ask the host to hide the pane. Content comes from WorkLib's
 * database for WorkLib.current_html_id_topic, a static value this fragment also saves and restores
 * across recreation. showHtml is the single rendering path: it sets button visibility, builds the
 * page through getHtml and loads it into the WebView. Text zoom is stored in Settings, changed by
 * a two-finger pinch, and reapplied on every resume.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import ru.ixmelin.obraztsov_develop.codesamples.Utils.HtmlWork;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.Sender;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.Settings;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;

public class HtmlFragment extends Fragment implements FragmentInterface {

    /**
     * Bundle key under which the topic HTML id is saved.
     */
    private static String HTML_CODE = "HTML_CODE";
    private static String IS_TABLET = "IS_TABLET";
    private static String NEED_PAY = "NEED_PAY";

    private boolean mIsTablet;
    private boolean mNeedPay;

    /**
     * Static, so the purchase prompt counter keeps counting across instances and resumes.
     */
    private static int mTryCount = 0;

    private WebView mWebView;
    private ImageButton mSendButton;
    private ImageButton mHideButton;
    private ImageButton mNewLineButton;
    /**
     * Finger distance at the start of the current pinch step; -1 means no pinch is in progress.
     */
    private double mStartDistance = -1;

    public static HtmlFragment newInstance(boolean isTablet,boolean needPay) {
        HtmlFragment htmlFragment = new HtmlFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_TABLET,isTablet);
        args.putBoolean(NEED_PAY,needPay);
        htmlFragment.setArguments(args);
        return htmlFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On recreation the saved id is written back into the shared static before showHtml reads
        // it further down.
        if(savedInstanceState!=null) {
            // Актуальность данных по текущему активированному разделу из бэк-строки
            WorkLib.current_html_id_topic = savedInstanceState.getInt(HTML_CODE);
        }

        mIsTablet = getArguments().getBoolean(IS_TABLET);
        mNeedPay = getArguments().getBoolean(NEED_PAY);

        View view = inflater.inflate(R.layout.fragment_html, container, false);

        mWebView = (WebView) view.findViewById(R.id.html_web_view);
        if(Settings.getDarkTheme()) {
            view.setBackgroundColor(getResources().getColor(R.color.colorTextBackgroundDark));
            mWebView.setBackgroundColor(getResources().getColor(R.color.colorTextBackgroundDark));
        }
        try {
            // Adds the review fragment to the host's container only if it holds none yet; any
            // exception is caught so the page still renders.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.findFragmentById(R.id.review_container) == null) {
                ReviewFragment reviewFragment = ReviewFragment.newInstance();
                fm.beginTransaction()
                        .add(R.id.review_container, reviewFragment)
                        .commit();
            }
        }
        catch(Exception e) {}

        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // Масштабирование текста двумя пальцами
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Masking with ACTION_MASK strips the pointer index bits, as getActionMasked does.
                if (event.getPointerCount() == 2 && (event.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_MOVE) {
                    // Straight-line distance between the two fingers.
                    double cDistance = Math.sqrt(Math.pow((event.getX(0) - event.getX(1)), 2) + Math.pow((event.getY(0) - event.getY(1)), 2));
                    // The first move of a pinch only records the starting distance.
                    if (mStartDistance == -1 || mStartDistance==0) {
                        mStartDistance = cDistance;
                        return false;
                    }
                    // Current distance as a percent of the start, e.g. 150 px now against 100 px
                    // at the start gives 150.
                    double percent = cDistance / mStartDistance * 100;
                    // Changes under 5% are ignored; once a zoom is applied the start distance
                    // moves to the current one, so the next step is measured from here.
                    if (Math.abs(100-percent) >= 5) {
                        int oldZoom = Settings.getTextZoom();
                        // Example: zoom 100 at 150% becomes 150; zoom 100 at 96% becomes 96.
                        int newZoom = (int) Math.round(oldZoom * percent/100);
                        if(oldZoom!=newZoom) {
                            mWebView.getSettings().setTextZoom(newZoom);
                            Settings.setTextZoom(newZoom);
                            mStartDistance = cDistance;
                        }
                    }
                }
                // When the last finger lifts, the next pinch starts fresh.
                if((event.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_UP)
                    mStartDistance = -1;
                // Returning false leaves the touch to the WebView for scrolling and selection.
                return false;
            }
        });

        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press is consumed when Sender.canTrySend returns false; otherwise it
                // passes on to the WebView.
                return !Sender.canTrySend(WorkLib.getString(R.string.code_copy_sent_question));
            }
        });

        // Устанавливаем размер шрифта из настроек
        int textZoom = Settings.getTextZoom();
        mWebView.getSettings().setTextZoom(textZoom);

        mSendButton = (ImageButton) view.findViewById(R.id.send_button);

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String topic_name = (String) getActivity().getTitle();
                // Shares the plain text of the page built with hideAds false, together with the
                // activity title.
                String html_code = HtmlWork.getText(getHtml(false));
                Sender.shareText(getActivity(),topic_name,html_code);
            }
        });

        mHideButton = (ImageButton) view.findViewById(R.id.hide_button);

        mHideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hide request reaches the host only if the host implements IHideButton.
                if(getActivity() instanceof IHideButton) {
                    ((IHideButton)getActivity()).hide();
                }
            }
        });

        // On phones or with no topic selected the button stays gone; showHtml checks
        // needHideButton too, so it never brings the button back.
        if(!needHideButton()) {
            mHideButton.setVisibility(View.GONE);
        }

        mNewLineButton = (ImageButton) view.findViewById(R.id.new_line_button);

        mNewLineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newLineValue = !Settings.getNeedNewLine();
                Settings.setNeedNewLine(newLineValue);
                // Re-renders at once so the new wrapping setting shows.
                showHtml();

                String toastMessage;
                if(newLineValue) {
                    toastMessage = WorkLib.getString(R.string.new_line_activated);
                }
                else {
                    toastMessage = WorkLib.getString(R.string.new_line_deactivated);
                }

                Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_LONG).show();

            }
        });

        showHtml();

        mWebView.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shared id so onCreateView can restore it.
        outState.putInt(HTML_CODE, WorkLib.current_html_id_topic);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied because the zoom stored in Settings may have changed while this fragment was
        // paused.
        int textZoom = Settings.getTextZoom();
        mWebView.getSettings().setTextZoom(textZoom);
        if(mNeedPay) {
            // The counter cycles 1, 2, 0, so the purchase question appears on every third resume
            // when mNeedPay is set.
            mTryCount = ++mTryCount % 3;
            if (mTryCount == 0) {
                WorkLib.getInApp().showLangPurchaseQuestion(WorkLib.current_id_lang);
            }
        }
    }

    private void showHtml() {

        // An id of zero or less means no topic; the action buttons then become invisible but still
        // take up space.
        boolean topicExists = WorkLib.current_html_id_topic>0;

        if(needHideButton()) {
            mHideButton.setVisibility(topicExists ? View.VISIBLE : View.INVISIBLE);
        }
        mNewLineButton.setVisibility(topicExists ? View.VISIBLE : View.INVISIBLE);
        mSendButton.setVisibility(topicExists ? View.VISIBLE : View.INVISIBLE);

        Settings.decTryLangIfReady(WorkLib.current_id_lang);

        String html = getHtml(true);

        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // Base64 stops characters such as # or % in the page from being read as URL syntax by
            // loadData.
            String data = Base64.encodeToString(html.getBytes(), Base64.DEFAULT);
            mWebView.loadData(data, "text/html; charset=utf-8", "base64");
        }
        else {
            // Older platforms get the raw page with an XML declaration.
            mWebView.loadData("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"+html, "text/html; charset=UTF-8", null);
        }
    }

    /**
     * Wraps the topic HTML in a minimal UTF-8 page. With new lines on, non-breaking spaces after
     * operators, before brackets and quotes, and before words of three or more characters become
     * plain spaces so the WebView can wrap there; e.g. "x&nbsp;=&nbsp;value" becomes "x&nbsp;=
     * value".
     */
    private String getHtml(boolean hideAds) {
        String html = WorkLib.getDbWork().getCurrentHtmlCode(hideAds);
        // The last replace must follow the regex. "&nbsp;&nbsp;&nbsp;&nbsp;int" becomes
        // "&nbsp;&nbsp;&nbsp; int", and is then turned back into four &nbsp; so the indentation
        // survives.
        String result =
                "<html><head>\n"+
                        "    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n"+
                        "</head><body>"+
                        (Settings.getNeedNewLine() ? html
                                .replace("=&nbsp;","= ")
                                .replace("-&nbsp;","- ")
                                .replace("+&nbsp;","+ ")
                                .replace("*&nbsp;","* ")
                                .replace("/&nbsp;","/ ")
                                .replace("&nbsp;("," (")
                                .replace("&nbsp;{"," {")
                                .replace("&nbsp;["," [")
                                .replace("&nbsp;\""," \"")
                                .replaceAll("&nbsp;(\\w{3,100})"," $1")
                                .replace("&nbsp;&nbsp;&nbsp; ","&nbsp;&nbsp;&nbsp;&nbsp;")
                                : html)+
                        "</body></html>";
        return result;
    }

    @Override
    public void reload() {
        showHtml();
    }

    @Override
    public int getIdTopic() {
        return WorkLib.current_id_topic;
    }

    /**
     * The hide button applies only on tablets with a topic selected.
     */
    private boolean needHideButton() {
        return mIsTablet && WorkLib.current_html_id_topic>0;
    }

    @Override
    public void search(String query) {
        // do nothing
    }

    /**
     * Implemented by a host activity that can hide this pane when the hide button is pressed.
     */
    public interface IHideButton {
        void hide();
    }

}
