/*
 * Offers a small bottom-anchored list of case conversions (upper, lower, capitalize) for a piece
 * of text and sends the converted text back to whoever asked. Text comes either from a "word"
 * extra or from a system text-selection request. For a "word" extra the result goes out as a
 * Message through a Messenger extra, together with start and end offsets. For a text-selection
 * request it is returned as the activity result. TransformHandler is the receiving end of the
 * Messenger path and splices the returned text into its view between the two offsets.
 */
package com.belledor.textxposed.format;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belledor.textxposed.R;
import com.belledor.textxposed.util.Util;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.text.WordUtils;

public class Transform extends android.support.v7.app.AppCompatActivity {

    /**
     * Text to convert; stays null when the launching intent carries none, and is overwritten with
     * its converted form on click.
     */
    String text;
    Context context;
    int sw;
    int width;
    int height;
    /**
     * True only for system text-selection requests; on click it picks activity-result delivery
     * over the Messenger path.
     */
    boolean isFloatSelection=false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context=this;
        if (getIntent()!=null){
            Intent intent=getIntent();
            // The "word" extra is checked first, so an intent carrying both it and a
            // text-selection action is handled as a Messenger request.
            if (intent.getStringExtra("word")!=null){
                text=intent.getStringExtra("word");
            } else if (intent.getAction()!=null){
                if (intent.getAction().equals(Intent.ACTION_PROCESS_TEXT)){
                    isFloatSelection=true;
                    if (intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)!=null){
                       text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT).toString();
                    }
                }
            } else {
                // Reached only when the intent has neither a "word" extra nor any action.
                Toast.makeText(this, R.string.process_failure, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // The system sets this flag when the selected text cannot be replaced, so the activity
            // closes without showing the list.
            if (intent.getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false)){
                Toast.makeText(context, "Text is not editable", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                sw=getResources().getConfiguration().smallestScreenWidthDp;
                width = context.getResources().getDisplayMetrics().widthPixels;
                height = context.getResources().getDisplayMetrics().heightPixels;

                // Window features must be requested before setContentView, which is called only at
                // the end of this branch.
                supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setGravity(Gravity.BOTTOM);
                getWindow().setBackgroundDrawableResource(android.R.color.background_light);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


                final ListView listView = new ListView(context);
                listView.setPadding(0, Util.px(5.0,context),0,0);
                ArrayAdapter<String> adapter=new ArrayAdapter<String>(context,android.R.layout.simple_list_item_1){
                    @NonNull
                    @Override
                    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                        // Rows are built in code as centered, single-line TextViews instead of
                        // being inflated from the adapter's layout.
                        TextView listItem=new TextView(context);
                        listItem.setGravity(Gravity.CENTER);
                        listItem.setPadding(0,Util.px(10.0,context),0,Util.px(10.0,context));
                        listItem.setSingleLine(true);
                        listItem.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
                        listItem.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                        listItem.setTextColor(0xff818181);
                        listItem.setText(getItem(position));
                        return listItem;
                    }
                };
                adapter.add(getString(R.string.upper_case));
                adapter.add(getString(R.string.lower_case));
                adapter.add(getString(R.string.capitalize));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The choice is found by comparing the row's label with the string
                        // resources, so the three labels must differ from each other.
                        String current=((TextView)view).getText().toString();

                        if (text == null){
                            // A request without text has nothing to convert and gets no text back.
                        } else if (getString(R.string.upper_case).equals(current)){
                            text=text.toUpperCase();
                        } else if (getString(R.string.lower_case).equals(current)){
                            text=text.toLowerCase();
                        } else if (getString(R.string.capitalize).equals(current)){
                            // capitalizeFully also lower-cases the rest of each word, e.g. "hELLO
                            // wORLD" becomes "Hello World".
                            text=WordUtils.capitalizeFully(text);
                        }
                        if (isFloatSelection){
                            // The launching intent is reused as the result, so its other extras
                            // come back along with the replaced EXTRA_PROCESS_TEXT.
                            Intent result=getIntent();
                            result.putExtra(Intent.EXTRA_PROCESS_TEXT,text);
                            setResult(Activity.RESULT_OK,result);
                        } else {
                            // arg1 and arg2 carry the request's start and end offsets (0 when
                            // absent), which TransformHandler uses as the range to replace; with
                            // no messenger nothing is sent.
                            Messenger messenger = (Messenger) getIntent().getExtras().get("messenger");
                            Message msg = Message.obtain();
                            Bundle bundle = new Bundle();
                            bundle.putString("text", text);
                            msg.arg1 = getIntent().getIntExtra("start", 0);
                            msg.arg2 = getIntent().getIntExtra("end", 0);
                            msg.setData(bundle);
                            if (messenger != null) {
                                try {
                                    messenger.send(msg);

                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Finishes after either delivery path, so each launch converts at most
                        // once.
                        Transform.this.finish();
                    }
                });
                listView.setAdapter(adapter);

                overridePendingTransition(R.anim.slide_bottom_in,0);
                // The list is sized at 200 by 125 density-independent pixels, converted to pixels
                // for the current display.
                setContentView(listView, new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        200f, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        125f, getResources().getDisplayMetrics())));
            }
        } else {
            finish();
        }
    }
    /**
     * Replaces the range from arg1 to arg2 of its view's text with the message's "text" and, for
     * an EditText, puts the cursor just after the inserted text. For "hello world" with arg1 6,
     * arg2 11 and "WORLD", the view shows "hello WORLD" with the cursor at 11.
     */
    public static class TransformHandler extends Handler {
        /**
         * Held weakly so a pending message does not keep the view alive; handleMessage does
         * nothing once the view is collected.
         */
        WeakReference<TextView> editText;
        public TransformHandler(TextView editText) {
           this.editText=new WeakReference<>(editText);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (editText.get() == null) return;
            String replacedText = msg.getData().getString("text");
            StringBuilder builder=new StringBuilder(editText.get().getText().toString());
            // StringBuilder.replace clamps an end past the text length but throws if the start is
            // negative, past the length, or past the end.
            builder.replace(msg.arg1,msg.arg2,replacedText);
            editText.get().setText(builder.toString());
            if (editText.get() instanceof EditText) {
                ((EditText)editText.get()).setSelection( msg.arg1+replacedText.length());
            }
        }
    }
}
