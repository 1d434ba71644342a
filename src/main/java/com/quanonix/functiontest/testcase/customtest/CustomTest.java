/*
 * Builds a questionnaire screen from JSON questions in the test's extra data and reports the
 * answers as the test result. onCreate creates the answer map. onTestStart then loads the
 * questions with initData and draws one block per question with drawCustomUI. The checkbox, radio,
 * spinner and text listeners write into the shared resultMap, keyed by the question's label text.
 * The Done button turns that map into a JSON array through prepareResult and passes it to
 * setTestResult.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanonix.functiontest.util.FuncLog;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Questions and widgets are rebuilt on each test start. Answers live in resultMap, and editorMap
 * is the lookup the text watcher uses to find which label an edited field belongs to.
 */
public class CustomTest extends BaseTestCase {
    private final static String TAG = CustomTest.class.getSimpleName();
    /**
     * Array of question objects, each with "type", "label" and "items" (text questions read only
     * "type" and "label"). It stays null if initData finds no such data.
     */
    private JSONArray questions;
    /**
     * Each question's "type" is matched against these four strings; any other value falls to the
     * default branch and draws nothing.
     */
    private final String TYPE_TEXT = "textBox";
    private final String TYPE_DROP_DOWN = "dropDown";
    private final String TYPE_CHECK_BOX = "checkBox";
    private final String TYPE_RADIO_BTN = "radioButton";
    /**
     * Passed to setPadding, so these are raw pixels, not density-scaled units.
     */
    private final int PADDING_HORIZONTAL = 20;
    private final int PADDING_VERTICAL = 50;
    /**
     * Maps label text to an ArrayList of chosen answers. Questions sharing the same label share
     * one entry, so the later answer overwrites the earlier one.
     */
    private HashMap<String, Object> resultMap;
    /**
     * Created lazily on the first text question, so it is still null when the data has no text
     * questions.
     */
    private HashMap<TextView, EditText> editorMap;
    public CustomTest(Context c) {
        super(c);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.CUSTOM_QUESTION;
    }

    @Override
    public boolean checkSupported() {
        return false;
    }

    @Override
    public int getNameId() {
        return R.string.custom_question;
    }

    @Override
    public String getDescription() {
        return getString(R.string.imei_test_step1);
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_question;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_customtest;
    }

    @Override
    public boolean isDynamicUI() {
        return true;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // The listeners and prepareResult read resultMap with no null check, so it must exist
        // before any answer is entered or Done is pressed.
        resultMap = new HashMap();
    }

    @Override
    protected void onTestStart() {
        // Must run before drawCustomUI, which draws from questions.
        initData();  //get extrajason data
        drawCustomUI();
        // Both confirm buttons report only pass or fail with no answers, unlike Done, which also
        // passes the answer array.
        setConfirmLayout(getString(R.string.imei_test_confirm),
                new View.OnClickListener() {
                    public void onClick(View v) {
                        setTestResult(true);
                    }
                }, new View.OnClickListener() {
                    public void onClick(View v) {
                        setTestResult(false);
                    }
                });
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
    }

    /**
     * The view tree is a ScrollView holding a vertical LinearLayout: header, then each question's
     * block and separator, then Done. setContentView replaces whatever the activity showed before.
     */
    private void drawCustomUI() {
        //Creates the master layout holding all questions.
        LayoutInflater inflater = mActivity.getLayoutInflater();
        ScrollView scrollView = new ScrollView(mActivity);
        scrollView.setBackgroundResource(R.drawable.bg1);
        LinearLayout questionsLayout = new LinearLayout(mActivity);
        questionsLayout.setOrientation(LinearLayout.VERTICAL);

        TextView questionTxt = new TextView(mContext);
        questionTxt.setText(mActivity.getString(R.string.custom_question));
        questionTxt.setTextAppearance(mActivity.getApplicationContext(),
                R.style.test_action_textview);
        RelativeLayout.LayoutParams params =  new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        questionTxt.setGravity(Gravity.CENTER_HORIZONTAL);
        questionTxt.setLayoutParams(params);
        questionsLayout.addView(questionTxt);
        try {
            // With no questions, only the header and the Done button are drawn.
            if (questions != null) {
                String type;
                JSONObject question = null;
                // getJSONObject and getString throw when a key is missing. Because the catch sits
                // outside the loop, one bad question ends the loop, keeps the widgets already
                // added, and the Done button is still added after the catch.
                for (int i = 0; i < questions.length(); i++) {
                    question = questions.getJSONObject(i);
                    type = question.getString("type");
                    String items;
                    TextView labelTxt;
                    String itemsText;
                    switch (type) {
                        case TYPE_DROP_DOWN:
                            // Inflated with attachToRoot false so the parent's layout params
                            // apply, while the actual addView happens at the end of this case.
                            View spinnerLayout = inflater.inflate(R.layout.list_item_spinner, questionsLayout, false);
                            //set title
                            TextView titleTxt = (TextView)
                                    spinnerLayout.findViewById(R.id.tv_title);
                            titleTxt.setText(question.getString("label"));
                            FuncLog.debug(TAG, "drop down items= " + question.getString("items"));
                            items = question.getString("items");

                            if (items.contains("[")) {
                                // Drops the brackets, then strips quotes, so ["a","b"] becomes
                                // "a","b" and then a,b, and [1,2] becomes 1,2. An empty array
                                // gives one empty option, as an empty items string does.
                                itemsText = items.substring(1, items.length() - 1).replace("\"", "");
                            } else {
                                itemsText = items;
                            }
                            // split drops trailing empty pieces and does not trim, so "a, b,"
                            // gives the two options "a" and " b".
                            List<String> itemsArray = Arrays.asList(itemsText.split(","));

                            LinearLayout layoutSpinner = (LinearLayout) spinnerLayout.findViewById(R.id.layout_spinner);
                            Spinner spinner = new Spinner(mActivity);
                            spinner.setBackgroundResource(android.R.drawable.btn_dropdown);
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                    mActivity, R.layout.list_item_spinner_item, itemsArray);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);// drop down view
                            // A Spinner normally reports its initial selection as well, so each
                            // drop-down usually records its first item even if the user never
                            // touches it.
                            spinner.setOnItemSelectedListener(spinnerListener);    //register the spinner listener
                            spinner.setAdapter(adapter);// fill the items into spinner
                            layoutSpinner.addView(spinner);
                            spinnerLayout.setPadding(PADDING_HORIZONTAL,PADDING_VERTICAL,PADDING_HORIZONTAL,PADDING_VERTICAL);
                            questionsLayout.addView(spinnerLayout);
                            break;
                        case TYPE_CHECK_BOX:
                            View checkboxItem = inflater.inflate(R.layout.list_item_checkbox, questionsLayout, false);
                            //set title
                            TextView chkTitleTxt = (TextView) checkboxItem.findViewById(R.id.tv_title);
                            chkTitleTxt.setText(question.getString("label"));
                            LinearLayout layoutChkbox = (LinearLayout) checkboxItem.findViewById(R.id.layout_chkbox);
                            items = question.getString("items");
                            if (items.contains("[")) {
                                // Same bracket and quote stripping as the drop-down case.
                                itemsText = items.substring(1, items.length() - 1).replace("\"", "");
                            } else {
                                itemsText = items;
                            }
                            // Each option becomes its own CheckBox sharing checkboxListener, which
                            // finds the question title by walking up from the box to this inflated
                            // item.
                            for (String item : Arrays.asList(itemsText.split(","))) {
                                CheckBox checkBox = new CheckBox(mActivity);
                                checkBox.setText(item);
                                checkBox.setTextColor(mActivity.getResources().getColor(android.R.color.white));
                                checkBox.setButtonDrawable(R.drawable.custom_checkbox);
                                checkBox.setOnCheckedChangeListener(checkboxListener);
                                layoutChkbox.addView(checkBox);
                            }
                            checkboxItem.setPadding(PADDING_HORIZONTAL,PADDING_VERTICAL,PADDING_HORIZONTAL,PADDING_VERTICAL);
                            questionsLayout.addView(checkboxItem);
                            break;
                        case TYPE_RADIO_BTN:
                            View radioBtnItem = inflater.inflate(R.layout.list_item_radio_btn, questionsLayout, false);

                            //set title
                            TextView radioBtnTitleTxt = (TextView) radioBtnItem.findViewById(R.id.tv_title);
                            radioBtnTitleTxt.setText(question.getString("label"));
                            // Adding the RadioButtons to a RadioGroup makes them mutually
                            // exclusive, so only one option per question stays checked.
                            RadioGroup layoutRadio = (RadioGroup) radioBtnItem.findViewById(R.id.id_radio_group);
                            items = question.getString("items");
                            if (items.contains("[")) {
                                itemsText = items.substring(1, items.length() - 1).replace("\"", "");
                            } else {
                                itemsText = items;
                            }
                            for (String item : Arrays.asList(itemsText.split(","))) {
                                RadioButton radioBtn = new RadioButton(mActivity);
                                radioBtn.setText(item);
                                radioBtn.setTextColor(mActivity.getResources().getColor(android.R.color.white));
                                radioBtn.setButtonDrawable(R.drawable.custom_radiobutton);
                                // A click listener rather than a check listener, so only user
                                // clicks record an answer, and each click replaces the stored list
                                // with that one option.
                                radioBtn.setOnClickListener(radioBtnListener);
                                layoutRadio.addView(radioBtn);
                            }

                            radioBtnItem.setPadding(PADDING_HORIZONTAL, PADDING_VERTICAL, PADDING_HORIZONTAL, PADDING_VERTICAL);
                            questionsLayout.addView(radioBtnItem);
                            break;
                        case TYPE_TEXT:
                            // Text questions build their label in code instead of inflating a
                            // layout. This label view is the editorMap key, and its text becomes
                            // the result key.
                            labelTxt = new TextView(mContext);
                            labelTxt.setText(question.getString("label"));
                            labelTxt.setTextAppearance(mActivity.getApplicationContext(),
                                    R.style.test_question_textview);
                            params =  new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            labelTxt.setGravity(Gravity.CENTER_HORIZONTAL);
                            labelTxt.setLayoutParams(params);
                            labelTxt.setPadding(PADDING_HORIZONTAL,PADDING_VERTICAL,PADDING_HORIZONTAL,0);
                            questionsLayout.addView(labelTxt);

                            EditText editor = new EditText(mContext);
                            editor.setHint("hint");
                            editor.setTextColor(mActivity.getResources().getColor(android.R.color.white));
                            editor.setFocusableInTouchMode(true);
                            editor.addTextChangedListener(editorListener);
                            if (editorMap==null){
                                editorMap =  new HashMap();
                            }
                            // Each text question adds one label-to-editor pair, which the shared
                            // editorListener searches on every edit.
                            editorMap.put(labelTxt,editor);
                            editor.setPadding(PADDING_HORIZONTAL,0,PADDING_HORIZONTAL,PADDING_VERTICAL);
                            questionsLayout.addView(editor);
                            break;
                        default:
                            break;
                    }
                    // A separator follows each non-text question except the last. Text questions
                    // get none and rely on the editor's bottom padding for spacing.
                    if (i<questions.length()-1 && !type.equals(TYPE_TEXT)) {  // add the separate line
                        View line = inflater.inflate(R.layout.list_item_separate_line, questionsLayout, false);
                        line.setPadding(PADDING_HORIZONTAL,0,PADDING_HORIZONTAL,0);
                        questionsLayout.addView(line);
                    }
                }
            }

        } catch (JSONException e) {
            FuncLog.error(TAG, "Input error, "+questions.toString());
        }
        Button doneBtn = new Button(mActivity);
        doneBtn.setText(R.string.done);
        doneBtn.setBackgroundResource(R.drawable.btn_retest);
        // setTextSize with one argument takes scaled pixels.
        doneBtn.setTextSize(60);
        doneBtn.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If building the array throws, the exception is only printed and no result is
                    // reported.
                    JSONArray result = prepareResult();
                    setTestResult(true,result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        questionsLayout.addView(doneBtn);
        scrollView.addView(questionsLayout);
        mActivity.setContentView(scrollView);
    }

    /**
     * The title is found by climbing two parents, from the CheckBox to layout_chkbox to the
     * inflated item. For example, checking "a", then "b", then unchecking "a" leaves ["b"].
     * Unchecking everything leaves an empty list, which prepareResult turns into "".
     */
    private CompoundButton.OnCheckedChangeListener checkboxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            View item = (View) buttonView.getParent().getParent();
            TextView titleTxt = (TextView) item.findViewById(R.id.tv_title);
            ArrayList<String> data;
            if (resultMap.containsKey(titleTxt.getText())) {
                data = (ArrayList<String>) resultMap.get(titleTxt.getText());
            } else {
                data = new ArrayList<String>();
            }
            if (isChecked) {
                data.add(buttonView.getText().toString());
            } else {
                if (data.contains(buttonView.getText())) {
                    data.remove(buttonView.getText());
                }
            }
            resultMap.put(titleTxt.getText().toString(),data);
        }
    };

    /**
     * The parent chain here runs RadioButton, RadioGroup, then the inflated item that holds
     * tv_title.
     */
    private View.OnClickListener radioBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioButton radioBtn = (RadioButton) v;
            View item = (View) radioBtn.getParent().getParent();
            TextView titleTxt = (TextView) item.findViewById(R.id.tv_title);
            ArrayList<String> data = new ArrayList<String>();
            data.add(radioBtn.getText().toString());
            resultMap.put(titleTxt.getText().toString(),data);
        }
    };

    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        //used for the change of spinner listener
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            // parent is the Spinner, whose parent is layout_spinner, whose parent is the inflated
            // item holding the question title.
            View item = (View) parent.getParent().getParent();
            TextView titleTxt = (TextView) item.findViewById(R.id.tv_title);
            ArrayList<String> data = new ArrayList<String>();
            data.add((String) parent.getItemAtPosition(position));
            resultMap.put(titleTxt.getText().toString(),data);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private void initData() {
        try {
            if (extraJSON != null) {
                JSONObject extra = extraJSON.getJSONObject("extra");
                // Expects {"extra":{"questions":[{"type","label","items"}, ...]}}. If extraJSON is
                // null or either key is missing, questions stays unset and only the header and
                // Done button are drawn.
                questions = extra.getJSONArray("questions");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private boolean isDataOK() {
        return false;
    }

    public void onCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();

    }

    View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
        }
    };

    private TextWatcher editorListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {

            // Finds the edited field by comparing the hash of each editor's text with the changed
            // Editable. On the first match it stores the whole current text as the single answer
            // under that label's text. editorMap is filled while the questions are drawn, before
            // the user can type.
            for (TextView key : editorMap.keySet()) {
                if (editorMap.get(key).getText().hashCode()==s.hashCode()) {
                    ArrayList<String> data = new ArrayList<String>();
                    data.add(s.toString());
                    resultMap.put(key.getText().toString(),data);
                    break;
                }
            }
        }
    };


    /**
     * Builds one single-key object per map entry, for example {"Colour":"red,blue"} from
     * ["red","blue"]. Order follows HashMap iteration, not question order, and only answered
     * questions appear.
     */
    private JSONArray prepareResult() throws JSONException {
        JSONArray results = new JSONArray();
        for (String item: resultMap.keySet()){
            JSONObject answer = new JSONObject();
            String answers="";
            for (String ansItem: (ArrayList<String>)resultMap.get(item)) {
                answers += ansItem+",";
            }
            // Trims the trailing comma added by the loop. The isEmpty check avoids a substring on
            // an empty list's "" result.
            answer.put(item,answers.isEmpty() ? answers : answers.substring(0,answers.length()-1));
            results.put(answer);
        }
        return results;
    }
}
