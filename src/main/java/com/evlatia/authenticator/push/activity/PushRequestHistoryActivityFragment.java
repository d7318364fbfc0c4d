/*
 * Lists the stored push request history, read from PushRequestDbHelper when the view is created. A
 * floating button lets the user wipe the history after a confirmation dialog.
 */
package com.evlatia.authenticator.push.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.push.db.PushRequestDbHelper;
import com.evlatia.authenticator.push.list.PushRequestListAdapter;

public class PushRequestHistoryActivityFragment extends Fragment
{
    private static final String TAG = "PushRequestActFrag";

    private RecyclerView mPushRequestListView;
    private PushRequestListAdapter mPushRequestAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.v(TAG, "onCreateView([inflater, container, savedInstanceState]): START");

        View view = inflater.inflate(R.layout.fragment_push_request_list, container, false);

        mPushRequestListView = (RecyclerView) view.findViewById(R.id.push_request_list);
        LinearLayoutManager pushRequestListLayoutManager = new LinearLayoutManager(getActivity());
        pushRequestListLayoutManager.scrollToPosition(0);
        mPushRequestListView.setLayoutManager(pushRequestListLayoutManager);
        // The empty_push_history_list TextView goes to the adapter along with the list view, so
        // the adapter can display it when there are no requests.
        mPushRequestAdapter = new PushRequestListAdapter(mPushRequestListView,
                (TextView)view.findViewById(R.id.empty_push_history_list));
        mPushRequestListView.setAdapter(mPushRequestAdapter);
        // This fragment reads the history only here, at view creation, so requests stored later
        // are not picked up by this code while the view lives.
        mPushRequestAdapter.setPushRequestList(PushRequestDbHelper.getPushRequestList());


        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.delete_history_fab);
        // Deletion cannot be undone, so it runs only from the dialog's positive button; the
        // negative button just dismisses the dialog.
        fab.setOnClickListener( v-> new AlertDialog.Builder(getActivity())
                .setTitle("Delete Push Request History?")
                .setMessage("Are you sure that you want to delete all of the Push Request History?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The database rows are removed first, then the adapter is given null, so
                        // the shown list is cleared without reading the database again.
                        PushRequestDbHelper.deleteAll();
                        mPushRequestAdapter.setPushRequestList(null);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // User cancelled the dialog
                    }
                })
                .create()
                .show());

        return view;
    }
}
