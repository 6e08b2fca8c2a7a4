/*
 * Builds a questionnaire screen from the "questions" array under "extra" in extraJSON, and reports
 * the user's answers as the test result. onTestStart first parses the questions (initData) and
 * then builds one block of views per question (drawCustomUI). Text, checkbox, radio and drop-down
 * questions each get a listener that writes into resultMap under the question's label. When the
 * Done button is pressed, prepareResult turns that map into a JSONArray and passes it to
 * setTestResult. resultMap is created in onCreate, so the listeners depend on onCreate having run
 * before any view is drawn.
 */
package com.quanonix.functiontest.testcase.customtest;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomTest extends BaseTestCase {

    private static final String TAG = CustomTest.class.getSimpleName();
    /**
     * Maps each question's label text to the answers chosen so far; questions that share a label
     * share one entry, so a later answer to one can overwrite or mix with the other.
     */
    private HashMap<String, Object> resultMap;
    /**
     * Links each text question's title view to its editor so the shared TextWatcher can find the
     * label for a change; stays null until the first text question is drawn.
     */
    private HashMap<TextView, EditText> editorMap;
    /**
     * Stays null when extraJSON is absent or the expected keys are missing, in which case no
     * questions are drawn.
     */
    private JSONArray jSONArray;

    /**
     * Values matched against each question's "type" field; any other value draws nothing for that
     * question.
     */
    private final String TYPE_TEXT = "textBox";
    private final String TYPE_DROP_DOWN = "dropDown";
    private final String TYPE_CHECK_BOX = "checkBox";
    private final String TYPE_RADIO_BTN = "radioButton";
    /**
     * Raw pixel values, as setPadding takes pixels.
     */
    private final int PADDING_HORIZONTAL = 20;
    private final int PADDING_VERTICAL = 50;

    /**
     * Keeps a list of every checked option for a checkbox question, so more than one option can be
     * recorded.
     */
    private OnCheckedChangeListener checkboxListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Relies on the layout nesting: the checkbox sits inside layout_chkbox, and two levels
            // up is the view holding that question's tv_title.
            View parent = (View) buttonView.getParent().getParent();
            TextView tvTitle = (TextView) parent.findViewById(R.id.tv_title);
            ArrayList<String> list;
            if (resultMap.containsKey(tvTitle.getText()))
                list = (ArrayList<String>) resultMap.get(tvTitle.getText());
            else
                list = new ArrayList<>();
            // Checking adds the option text and unchecking removes one matching entry; an option
            // unchecked after all the others leaves an empty list, which prepareResult writes as
            // an empty string.
            if (isChecked)
                list.add(buttonView.getText().toString());
            else if (list.contains(buttonView.getText()))
                list.remove(buttonView.getText());
            resultMap.put(tvTitle.getText().toString(), list);
        }
    };

    /**
     * Registered as a click listener rather than a checked-change listener, so only a user's tap
     * records an answer; each tap replaces the list with the single clicked option.
     */
    private OnClickListener radioBtnListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioButton radiobtn = (RadioButton)v;
            View parent = (View) radiobtn.getParent().getParent();
            TextView tvTitle = (TextView) parent.findViewById(R.id.tv_title);

            ArrayList<String> list = new ArrayList<>();
            list.add(radiobtn.getText().toString());
            resultMap.put(tvTitle.getText().toString(), list);
        }
    };

    /**
     * Replaces the stored answer with the one selected item, in the same way as the radio
     * listener.
     */
    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The spinner is added to layout_spinner, so two parents up is the inflated item that
            // holds tv_title.
            View parentView = (View)parent.getParent().getParent();
            TextView tvTitle = (TextView) parentView.findViewById(R.id.tv_title);

            ArrayList<String> list = new ArrayList<>();
            list.add((String)parent.getItemAtPosition(position));
            resultMap.put(tvTitle.getText().toString(), list);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

        }
    };

    private TextWatcher editorListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(final Editable s) {
            // Finds which editor changed by comparing the hash code of each editor's current text
            // with the changed Editable, then stores its full text under that editor's title; the
            // first match stops the search.
            Set<TextView> titleSet = editorMap.keySet();
            for (TextView tvTitle : titleSet) {
                EditText editText = editorMap.get(tvTitle);
                if (editText.getText().hashCode() == s.hashCode()) {
                    ArrayList<String> list = new ArrayList<>();
                    list.add(s.toString());
                    resultMap.put(tvTitle.getText().toString(), list);
                    break;
                }
            }
        }
    };

    public CustomTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return false;
    }

    @Override
    public boolean isDynamicUI() {
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.custom_question;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_question;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.CUSTOM_QUESTION;
    }

    @Override
    public String getDescription() {
        return getString(R.string.custom_question_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_customtest;
    }

    /**
     * Creates the answer map before any listener can write to it.
     */
    @Override
    protected void onCreate() {
        super.onCreate();
        resultMap = new HashMap<>();
    }

    @Override
    protected void onTestStart() {
        // initData must come first because drawCustomUI reads the parsed array; drawCustomUI then
        // replaces the activity content with the built scroll view.
        initData();
        drawCustomUI();
        // These two callbacks report pass or fail without attaching any of the collected answers.
        setConfirmLayout(getString(R.string.imei_test_confirm), new OnClickListener() {
            @Override
            public void onClick(View v) {
                setTestResult(true);
            }
        }, new OnClickListener() {
            @Override
            public void onClick(View v) {
                setTestResult(false);
            }
        });
    }

    @Override
    protected void doUpdateUI(Message obj) {
        super.doUpdateUI(obj);
    }

    private void initData() {
        try {
            // A missing "extra" object or "questions" array throws inside this block, and the
            // exception is only printed, leaving jSONArray as it was.
            if(extraJSON != null){
                jSONArray = extraJSON.getJSONObject("extra").getJSONArray("questions");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a vertical list inside a scroll view: a heading, one block per question in array
     * order, separators, and a final Done button, then sets it as the whole activity content.
     */
    private void drawCustomUI() {
        LayoutInflater inflater=mActivity.getLayoutInflater();

        ScrollView sv = new ScrollView(mActivity);
        sv.setBackgroundResource(R.drawable.bg1);

        LinearLayout linearlayout = new LinearLayout(mActivity);
        linearlayout.setOrientation(LinearLayout.VERTICAL);

        //Title
        TextView tvTitle = new TextView(mContext);
        tvTitle.setText(mActivity.getString(R.string.custom_question));
        tvTitle.setTextAppearance(mActivity.getApplicationContext(), R.style.test_action_textview);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        tvTitle.setLayoutParams(layoutParams);

        linearlayout.addView(tvTitle);

        try {
            if(jSONArray != null) {
                // Questions are drawn in array order; if getJSONObject, getString("type") or
                // getString("label") throws, the catch below skips all remaining questions but
                // keeps the blocks already added and still adds the Done button.
                for (int i=0; i<jSONArray.length(); ++i) {
                    JSONObject obj = jSONArray.getJSONObject(i);
                    String type = obj.getString("type");
                    switch (type) {
                        case TYPE_TEXT:
                            //Title
                            TextView tvTitleText = new TextView(mContext);
                            tvTitleText.setText(obj.getString("label"));
                            tvTitleText.setTextAppearance(mActivity.getApplicationContext(), R.style.test_question_textview);
                            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            tvTitleText.setGravity(Gravity.CENTER_HORIZONTAL);
                            tvTitleText.setLayoutParams(layoutParams1);
                            // The title gets top padding and the editor gets bottom padding, so
                            // each text question is spaced as one unit.
                            tvTitleText.setPadding(PADDING_HORIZONTAL, PADDING_VERTICAL, PADDING_HORIZONTAL, 0);

                            linearlayout.addView(tvTitleText);

                            EditText editor = new EditText(mContext);
                            editor.setHint("hint");
                            editor.setTextColor(mActivity.getResources().getColor(android.R.color.white));
                            editor.setFocusableInTouchMode(true);
                            // Every editor shares one watcher, which depends on editorMap to tell
                            // the editors apart.
                            editor.addTextChangedListener(editorListener);

                            // Created lazily so that a questionnaire without text questions never
                            // allocates it.
                            if (editorMap == null)
                                editorMap = new HashMap<>();
                            editorMap.put(tvTitleText, editor);
                            editor.setPadding(PADDING_HORIZONTAL, 0, PADDING_HORIZONTAL, PADDING_VERTICAL);

                            linearlayout.addView(editor);
                            break;

                        case TYPE_CHECK_BOX:
                            View chkbox = inflater.inflate(R.layout.list_item_checkbox, linearlayout, false);
                            TextView tvTitleChkBox = (TextView) chkbox.findViewById(R.id.tv_title);
                            tvTitleChkBox.setText(obj.getString("label"));

                            LinearLayout layout = (LinearLayout)chkbox.findViewById(R.id.layout_chkbox);

                            // An items value of "[]" becomes an empty string, and split then
                            // yields one option with empty text.
                            String items = obj.getString("items");
                            // A JSON array arrives as its text form. For ["a","b"] (length 9),
                            // substring(1, 8) gives "a","b" and removing quotes gives a,b. Without
                            // a bracket, the text is taken as a plain comma list. Spaces after
                            // commas stay in the option labels.
                            if(items.contains("[")){
                                items = items.substring(1, items.length()-1);
                                items = items.replace("\"", "");
                            }
                            List<String> list = Arrays.asList(items.split(","));
                            for(String item : list){
                                CheckBox cb = new CheckBox(mActivity);
                                cb.setText(item);
                                cb.setTextColor(mActivity.getResources().getColor(android.R.color.white));
                                cb.setButtonDrawable(R.drawable.custom_checkbox);
                                // Options for one question all go into that question's
                                // layout_chkbox, which is where the listener expects to find them.
                                cb.setOnCheckedChangeListener(checkboxListener);
                                layout.addView(cb);
                            }
                            chkbox.setPadding(PADDING_HORIZONTAL, PADDING_VERTICAL, PADDING_HORIZONTAL, PADDING_VERTICAL);
                            linearlayout.addView(chkbox);
                            break;

                        case TYPE_RADIO_BTN:
                            View radio = inflater.inflate(R.layout.list_item_radio_btn, linearlayout, false);
                            TextView tvTitleRadio = (TextView) radio.findViewById(R.id.tv_title);
                            tvTitleRadio.setText(obj.getString("label"));

                            RadioGroup rg = (RadioGroup)radio.findViewById(R.id.id_radio_group);
                            String radioItems = obj.getString("items");
                            // Parsed the same way as the checkbox items above.
                            if(radioItems.contains("[")){
                                radioItems = radioItems.substring(1, radioItems.length()-1);
                                radioItems = radioItems.replace("\"", "");
                            }
                            List<String> radioArray = Arrays.asList(radioItems.split(","));
                            for(String item : radioArray){
                                RadioButton rb = new RadioButton(mActivity);
                                rb.setText(item);
                                rb.setTextColor(mActivity.getResources().getColor(android.R.color.white));
                                rb.setButtonDrawable(R.drawable.custom_radiobutton);
                                rb.setOnClickListener(radioBtnListener);
                                // Buttons in one RadioGroup are mutually exclusive, so the group
                                // keeps at most one option checked while the listener stores only
                                // the latest tap.
                                rg.addView(rb);
                            }
                            radio.setPadding(PADDING_HORIZONTAL, PADDING_VERTICAL, PADDING_HORIZONTAL, PADDING_VERTICAL);
                            linearlayout.addView(radio);
                            break;

                        case TYPE_DROP_DOWN:
                            View spinner_view = inflater.inflate(R.layout.list_item_spinner, linearlayout, false);
                            TextView tvTitleSpinner = (TextView) spinner_view.findViewById(R.id.tv_title);
                            tvTitleSpinner.setText(obj.getString("label"));

                            Logger.d(TAG, "drop down items= " + obj.getString("items"));

                            String spinnerItems = obj.getString("items");
                            // Same parsing as the checkbox and radio items.
                            if(spinnerItems.contains("[")){
                                spinnerItems = spinnerItems.substring(1, spinnerItems.length()-1);
                                spinnerItems = spinnerItems.replace("\"", "");
                            }
                            List<String> spinnerArray = Arrays.asList(spinnerItems.split(","));

                            LinearLayout layout1 = (LinearLayout)spinner_view.findViewById(R.id.layout_spinner);

                            Spinner spinner = new Spinner(mActivity);
                            spinner.setBackgroundResource(android.R.drawable.btn_dropdown);

                            // The closed spinner uses list_item_spinner_item for its rows, while
                            // the open list uses the platform's standard drop-down row.
                            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(mActivity, R.layout.list_item_spinner_item, spinnerArray);
                            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner.setOnItemSelectedListener(spinnerListener);
                            spinner.setAdapter(spinnerAdapter);

                            layout1.addView(spinner);
                            spinner_view.setPadding(PADDING_HORIZONTAL, PADDING_VERTICAL, PADDING_HORIZONTAL, PADDING_VERTICAL);
                            linearlayout.addView(spinner_view);
                            break;
                        default:
                            break;
                    }

                    // Adds a separator after every question except the last, and never after a
                    // text question. For the types [checkBox, textBox, radioButton], only index 0
                    // gets one. An unknown type still gets a separator unless it is last.
                    if(i < (jSONArray.length() - 1) && !type.equals(TYPE_TEXT)) {
                        View separateLine = inflater.inflate(R.layout.list_item_separate_line, linearlayout, false);
                        separateLine.setPadding(PADDING_HORIZONTAL, 0, PADDING_HORIZONTAL, 0);
                        linearlayout.addView(separateLine);
                    }
                }
            }

        } catch (JSONException e) {
            // Logs the whole question array so the input that failed can be inspected.
            Logger.e(TAG, "Input error, " + jSONArray.toString());
        }

        //Set Button Layout
        Button btnEnd = new Button(mActivity);
        btnEnd.setText(R.string.done);
        btnEnd.setBackgroundResource(R.drawable.btn_retest);
        // The size is in scaled pixels, the unit setTextSize uses by default.
        btnEnd.setTextSize(60);
        Typeface tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        btnEnd.setTypeface(tf);
        btnEnd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Only questions the user has answered appear in the result; if building it
                    // throws, the exception is printed and no result is reported.
                    JSONArray result = prepareResult();
                    setTestResult(true, result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        linearlayout.addView(btnEnd);

        sv.addView(linearlayout);
        mActivity.setContentView(sv);
    }

    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
    }

    private boolean isDataOK() {
        return false;
    }

    /**
     * Produces one single-key object per answered label, with its answers joined by commas. The
     * order follows the HashMap's iteration order, not the order of the questions.
     */
    private JSONArray prepareResult() throws JSONException {
        JSONArray outputArray = new JSONArray();
        Set<String> result = resultMap.keySet();
        for (String key : result) {
            JSONObject obj = new JSONObject();
            ArrayList<String> values = (ArrayList<String>) resultMap.get(key);
            String value = "";
            // For the answers ["red", "blue"], the loop builds "red,blue," and the trim below
            // leaves "red,blue"; an empty list stays "".
            for (String v : values)
                value += v + ",";
            // drop the trailing separator
            if (!value.isEmpty())
                value = value.substring(0, value.length()-1);
            obj.put(key, value);
            outputArray.put(obj);
        }
        return outputArray;
    }
}
