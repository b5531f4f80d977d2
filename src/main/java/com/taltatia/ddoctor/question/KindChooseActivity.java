/*
 * Lists the dog kinds held in Config as a plain text list. Tapping a row returns that kind's id
 * and name to the caller with RESULT_OK, then closes the screen. If the user leaves without
 * choosing, nothing is set here.
 */
package com.taltatia.ddoctor.question;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.model.DogType;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a dog kind from the app config; answers RESULT_OK with "id" and "name".
 */
public class KindChooseActivity extends BaseActivity {

    /**
     * Kept so a tapped position maps back to its DogType. The names list is built in the same
     * order, so position i in the list is entry i here.
     */
    private List<DogType> mDogTypes;

    public static Intent createIntent(Context context) {
        return new Intent(context, KindChooseActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDogTypes = Config.getDogTypes();
        List<String> names = new ArrayList<String>();
        for (DogType type : mDogTypes) {
            names.add(type.name);
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DogType type = mDogTypes.get(position);
                Intent data = new Intent();
                data.putExtra("id", type.id);
                data.putExtra("name", type.name);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(listView);
        setTitle("选择品种");
    }
}
