/*
 * Full-screen chat window over a ChatAdapter passed in by the caller: outgoing messages and typing
 * notices go to the activity's interaction object, while the adapter supplies the list contents. A
 * typing flag records whether a start notice is outstanding; edits set it, and sending or stopping
 * the dialog clears it through setTyping. Opening the dialog jumps to the newest message, and
 * showInstruction pulses an instruction line by scaling it up and back.
 */
package com.torrania.cardgame.view;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrania.cardgame.SRActivity;
import com.torrania.cardgameplayofflinefree.R;

public final class ChatDialog extends Dialog
{
    /**
     * True once startTyping has been sent and no stopTyping has followed; starts false so the
     * first edit sends a start.
     */
    private boolean typing = false;

    private final ListView chatList;
    private final EditText editText;
    private final ChatAdapter adapter;
    private final TextView instructionBox;
    private final SRActivity activity;

    public ChatDialog(SRActivity activity, ChatAdapter adapter)
    {
        super(activity, R.style.FullscreenTheme);

        this.adapter = adapter;
        this.activity = activity;

        setContentView(R.layout.chat_window);

        final TextView navigationBarText = (TextView)findViewById(R.id.navigationBarTxt);
        navigationBarText.setText("Chat");

        instructionBox = (TextView)findViewById(R.id.instructionBox);
        chatList = (ListView)findViewById(R.id.chatList);
        // The list shows whatever the shared adapter holds; this dialog only scrolls it.
        chatList.setAdapter(adapter);

        ImageView backBtn = (ImageView)findViewById(R.id.navigationBackBtn);
        backBtn.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View view)
            {
                ChatDialog.this.dismiss();
            }
        });

        editText = (EditText)findViewById(R.id.chatEditTxt);
        final ImageButton sendBtn = (ImageButton)findViewById(R.id.sendBtn);

        editText.addTextChangedListener(new TextWatcher()
        {
            public final void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public final void onTextChanged (CharSequence s, int start, int before, int count)
            {
                // Any edit counts as typing; setTyping calls pause() (StartedTyping) only on the
                // first change.
                ChatDialog.this.setTyping(true);
            }

            public final void afterTextChanged(Editable s)
            {
            }
        });

        sendBtn.setOnClickListener(new android.view.View.OnClickListener()
        {
            public final void onClick (View v)
            {
                Editable s = editText.getText();

                if (s != null)
                {
                    // Whitespace is trimmed, so a message of only spaces is dropped and the field
                    // is left as it is.
                    String str = String.valueOf(s).trim();

                    if (!str.isEmpty())
                    {
                        activity.interaction.sendChat(str);
                        // Clearing the field fires onTextChanged, which calls setTyping(true);
                        // setTyping(false) runs after it, so the flag ends false and stopTyping is
                        // sent.
                        editText.setText("");
                        ChatDialog.this.setTyping(false);
                    }
                }
            }
        });
    }

    protected final void onStop()
    {
        super.onStop();
        // Closing the window always calls resume() (StoppedTyping).
        this.setTyping(false);
    }

    /**
     * pause() (StartedTyping) is called only on a change from not typing to typing. resume()
     * (StoppedTyping) is called on every false, even if typing had already stopped.
     */
    public final void setTyping(boolean value)
    {
        // A false value sends stopTyping every time; true sends startTyping only when the flag was
        // false, so a run of keystrokes sends one start. Example: typing "hi" sends one start, and
        // pressing send sends one stop.
        if (!value)
            activity.interaction.stopTyping();
        else if (!this.typing)
            activity.interaction.startTyping();

        typing = value;
    }

    protected final void onStart()
    {
        super.onStart();
        this.scrollToBottom();
    }

    public final void scrollToBottom()
    {
        // With an empty adapter there is no last row, so setSelection is skipped rather than given
        // −1.
        if (adapter.getCount() > 0)
        {
            chatList.setSelection(adapter.getCount() - 1);
        }
    }

    public final void showInstruction(String txt)
    {
        instructionBox.setText(txt);

        // Grows the text to 120 % about its bottom centre (pivot at half the width and full
        // height) over 100 ms; the listener then plays the reverse, so one call gives a 200 ms
        // pulse.
        ScaleAnimation anim = new ScaleAnimation(
                1f, 1.2f,
                1f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 1f
            );
        anim.setDuration(100);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public final void onAnimationStart(Animation animation) {}

            @Override
            public final void onAnimationEnd(Animation animation)
            {
                // A fresh animation from 120 % back to normal size about the same pivot, started
                // when the growth ends.
                ScaleAnimation anim = new ScaleAnimation(
                        1.2f, 1f,
                        1.2f, 1f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 1f
                    );
                anim.setDuration(100);
                instructionBox.startAnimation(anim);
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {}
        });

        instructionBox.startAnimation(anim);
    }
}
