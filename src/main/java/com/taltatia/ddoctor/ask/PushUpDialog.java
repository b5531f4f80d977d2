/*
 * Shows a bottom-anchored, full-width list with one row per dog name and a final add row from
 * R.string.dog_add. Positions below dogs.size() map straight back to the dogs list and go to the
 * listener. The extra row opens DogSetActivity for a result, so the result of adding a dog arrives
 * in the opening activity's onActivityResult rather than here.
 */
package com.taltatia.ddoctor.ask;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.DogInfo;
import com.taltatia.ddoctor.user.DogSetActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog rising from the bottom of the screen with the user's dogs; picking one tells the listener. Its last row
 * adds a dog: the dog screen answers the opening activity (DogSetActivity.REQUEST_CODE_DOG_ADD).
 */
public class PushUpDialog extends Dialog {

    public PushUpDialog(final Context context, final List<DogInfo> dogs, final DogSelectListener listener) {
        super(context);
        // This must run before setContentView below, because Android rejects window features
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        List<String> names = new ArrayList<String>();
        for (DogInfo dog : dogs) {
            names.add(dog.name);
        }
        // It is appended after the dog names, so its position always equals dogs.size(); with an
        // empty list it is the only row, at position 0.
        names.add(context.getString(R.string.dog_add));
        ListView listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before acting, so it is closed whichever branch runs.
                dismiss();
                if (position < dogs.size()) {
                    listener.onDogSelected(dogs.get(position));
                } else if (context instanceof Activity) {
                    Intent intent = new Intent(context, DogSetActivity.class);
                    intent.putExtra("optype", DogSetActivity.DOG_OP_ADD);
                    ((Activity) context).startActivityForResult(intent, DogSetActivity.REQUEST_CODE_DOG_ADD);
                }
            }
        });
        setContentView(listView);
        setCanceledOnTouchOutside(true);

        Window window = getWindow();
        if (window != null) {
            // A transparent window background, bottom gravity and MATCH_PARENT width let the white
            // list sit flush against the bottom edge across the full width.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
    }
}
