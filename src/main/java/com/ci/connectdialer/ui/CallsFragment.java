/*
 * Shows the call history list and four shortcut slots for frequent contacts, and places a call
 * through MainActivity when a row or slot is tapped. onActivityCreated binds the slot views and an
 * adapter with no list. Each onResume then starts two DatabaseTasks: one is handed that adapter,
 * the other is asked for 4 records with this fragment as its RecordsCallback. onRecordsLoaded
 * keeps those records in frequentCalls so slot clicks can read them later.
 */
package com.ci.connectdialer.ui;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ci.connectdialer.core.b.CallLogEntry;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.DatabaseTasks;
import com.ci.connectdialer.core.utilities.PhoneUtils;
import com.tajahmed.social.R;

public class CallsFragment extends Fragment implements View.OnClickListener, DatabaseTasks.RecordsCallback {

    /**
     * Indexes 0 to 3 match the freq_1st to freq_4th views and the same slots of frequentCalls.
     */
    LinearLayout frequentViews[] = new LinearLayout[4];
    private CallLogEntry frequentCalls[];
    private CallLogAdapter callLogAdapter = null;

    public CallsFragment() {
    }

    /**
     * Uses the application context from CksTabService for the photo lookup; an empty number skips
     * the lookup and shows the tinted placeholder, so a null number must not reach here.
     */
    private void loadContactImage(ImageView iv, String number, long cId){
        Bitmap bmp = null;
        if(!number.equals(""))
            bmp = PhoneUtils.getContactPhoto(CksTabService.getAppContext(),number, cId);

        if(bmp != null) {
            iv.setImageBitmap(bmp);
            iv.setColorFilter(0);
        }
        else {
            iv.setImageResource(R.drawable.ic_person_black_48dp);
            iv.setColorFilter(getResources().getColor(R.color.colorPrimaryShade));
        }
    }

    /**
     * Can arrive after the fragment has left its activity, hence the isAdded and isDetached
     * checks. The array must hold at least four elements; a null element fills its slot with
     * "(None)", an empty number and id -1, which leads to the placeholder image.
     */
    @Override
    public void onRecordsLoaded(CallLogEntry[] array) {
        if (isAdded() && !isDetached() && array != null) {
            frequentCalls = array;
            for (int i = 0; i < 4; i++) {
                String name = array[i] == null ? "(None)" : array[i].getName();
                String number = array[i] == null ? "" : array[i].getNumber();
                long contactId = array[i] == null ? -1 : array[i].getContactId();
                TextView textView = (TextView) frequentViews[i].findViewById(R.id.freq_person_tv);
                ImageView iv = (ImageView) frequentViews[i].findViewById(R.id.freq_person_iv);
                // A contact with an empty name shows its number instead.
                if (name.length() > 0)
                    textView.setText(name);
                else
                    textView.setText(number);

                loadContactImage(iv, number, contactId);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((MainActivity) getActivity()).onTabCreated(0);
        frequentViews[0] = (LinearLayout) getActivity().findViewById(R.id.freq_1st);
        frequentViews[1] = (LinearLayout) getActivity().findViewById(R.id.freq_2nd);
        frequentViews[2] = (LinearLayout) getActivity().findViewById(R.id.freq_3rd);
        frequentViews[3] = (LinearLayout) getActivity().findViewById(R.id.freq_4th);
        for (int i = 0; i < 4; i++) {
            frequentViews[i].setOnClickListener(this);
        }

        ListView lv = (ListView) getActivity().findViewById(R.id.logList);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Only the contact id comes from the entry, falling back to -1; name and number
                // are read from the row's text views.
                CallLogEntry entry = callLogAdapter.getEntry(position);
                TextView numberView = (TextView) view.findViewById(R.id.number);
                TextView nameView = (TextView) view.findViewById(R.id.line1);

                long contactId = entry != null ? entry.getContactId() : -1;
                String number = numberView.getText().toString().trim();
                String name = nameView.getText().toString().trim();

                // A name equal to the number means there is no contact name
                name = name.equals(number) ? "" : name;

                ((MainActivity) getActivity()).placeCall(name, number, contactId);
            }
        });
        // Starts with no list, so getCount is 0 until data arrives; creating it here lets
        // onResume, which runs later, hand it to the load task.
        callLogAdapter = new CallLogAdapter(getActivity(), null);
        lv.setAdapter(callLogAdapter);
    }

    /**
     * A slot places a call only once records have loaded and that slot holds an entry; before the
     * first load frequentCalls is null.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.freq_1st:
                if (frequentCalls != null && frequentCalls[0] != null)
                    ((MainActivity) getActivity()).placeCall(frequentCalls[0].getName(), frequentCalls[0].getNumber(), frequentCalls[0].getContactId());
                break;
            case R.id.freq_2nd:
                if (frequentCalls != null && frequentCalls[1] != null)
                    ((MainActivity) getActivity()).placeCall(frequentCalls[1].getName(), frequentCalls[1].getNumber(), frequentCalls[1].getContactId());
                break;
            case R.id.freq_3rd:
                if (frequentCalls != null && frequentCalls[2] != null)
                    ((MainActivity) getActivity()).placeCall(frequentCalls[2].getName(), frequentCalls[2].getNumber(), frequentCalls[2].getContactId());
                break;
            case R.id.freq_4th:
                if (frequentCalls != null && frequentCalls[3] != null)
                    ((MainActivity) getActivity()).placeCall(frequentCalls[3].getName(), frequentCalls[3].getNumber(), frequentCalls[3].getContactId());
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calls, null);
    }

    /**
     * Both loads restart on every resume, not just the first.
     */
    @Override
    public void onResume() {
        super.onResume();
        new DatabaseTasks.LoadCategoryTask(getActivity(), callLogAdapter).execute(0);
        new DatabaseTasks.LoadRecordsTask(getActivity(), this).execute(4);
        ((MainActivity) getActivity()).showDialpad(0);
    }
}
