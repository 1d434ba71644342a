/*
 * Drives the custom question case from a profile whose entry holds four questions: a drop-down,
 * check boxes, radio buttons and a text box. The generated widgets are found by walking the
 * window's view tree by type and text, answered, and the result intent is read. The answers come
 * back in the "extra_result" string as a JSON array, with each element an object whose one key is
 * a question label and whose value is the answer.
 */
package com.quanonix.functiontest.testcase.customtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestActivity;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Questions from the profile entry's extra; the answers return as the extra result. */
@RunWith(RobolectricTestRunner.class)
public class CustomCaseTest {
    /**
     * Written with single quotes for readability; every quote becomes a double quote before use.
     * The outer extra turns off the instruction screen, and the inner extra carries the question
     * list.
     */
    private static final String PROFILE = "{'profile':[{'profile_key':'CUSTOM_QUESTION','extra':"
            + "{'showInstruction':false,'extra':{'questions':["
            + "{'type':'dropDown','label':'Colour','items':['black','white']},"
            + "{'type':'checkBox','label':'Marks','items':['scratch','dent','crack']},"
            + "{'type':'radioButton','label':'Grade','items':['A','B']},"
            + "{'type':'textBox','label':'Note'}]}}}]}";

    /**
     * Starts the case in profile mode, so it reads its questions from PROFILE's CUSTOM_QUESTION
     * entry.
     */
    private static CaseRunner run() {
        return CaseRunner.run(TestActivity.TEST_TYPE_PROFILE, PROFILE.replace('\'', '"'),
                new CustomTest(CaseRunner.context()));
    }

    /**
     * Pre-order, depth-first search that collects every view of the given type. It does not
     * descend into a Spinner, so the spinner's own item views are never matched by a text search.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /**
     * Returns the first match in tree order. A null text takes the first view of the type; a
     * non-null text casts to TextView, so the type must then be a TextView subclass. No match
     * throws an AssertionError naming the type and text.
     */
    private static <T extends View> T view(CaseRunner run, Class<T> type, String text) {
        for (T view : views(run.activity.getWindow().getDecorView(), type, new ArrayList<>())) {
            if (text == null || ((TextView) view).getText().toString().equals(text)) return view;
        }
        throw new AssertionError(type.getSimpleName() + " " + text);
    }

    @Test
    public void answersReturnWithThePass() throws Exception {
        CaseRunner run = run();
        view(run, Spinner.class, null).setSelection(1);
        run.idle();
        view(run, CompoundButton.class, "scratch").performClick();
        view(run, CompoundButton.class, "crack").performClick();
        // Clicking scratch a second time unchecks it, leaving only crack checked, which is why the
        // expected answer is Marks=crack.
        view(run, CompoundButton.class, "scratch").performClick();
        view(run, CompoundButton.class, "B").performClick();
        view(run, EditText.class, null).setText("screen ok");
        view(run, Button.class, "Done").performClick();
        run.idle();

        assertTrue(run.isFinished());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.CUSTOM_QUESTION));
        // The TreeMap sorts the answers by label, so the string compare below does not depend on
        // the order of the array elements.
        Map<String, String> answers = new TreeMap<>();
        JSONArray extra = new JSONArray(run.resultIntent().getStringExtra("extra_result"));
        for (int i = 0; i < extra.length(); i++) {
            JSONObject answer = extra.getJSONObject(i);
            // Each element is read by its single key, which is the question's label.
            String question = answer.keys().next();
            answers.put(question, answer.getString(question));
        }
        assertEquals("{Colour=white, Grade=B, Marks=crack, Note=screen ok}", answers.toString());
    }

    @Test
    public void numberAndEmptyItemListsKeepEveryOption() {
        // Marks gets number items and Grade an empty list; the test expects the number 3 to appear
        // as a checkable option's text and Done to still pass.
        String profile = PROFILE.replace("['scratch','dent','crack']", "[1,2,3]")
                .replace("['A','B']", "[]");
        CaseRunner run = CaseRunner.run(TestActivity.TEST_TYPE_PROFILE, profile.replace('\'', '"'),
                new CustomTest(CaseRunner.context()));
        view(run, CompoundButton.class, "3").performClick();
        view(run, Button.class, "Done").performClick();
        run.idle();
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.CUSTOM_QUESTION));
    }

    @Test
    public void skippingTheQuestionsFails() {
        CaseRunner run = run();
        // The back key opens a dialog, and its positive button leads to a second dialog; the
        // positive button on that second dialog ends the case with RESULT_FAIL.
        run.activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.idle();
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.CUSTOM_QUESTION));
    }
}
