package com.evlatia.authenticator.push.list;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.iid.FirebaseInstanceId;
import com.evlatia.authenticator.R;
import com.evlatia.authenticator.push.db.PushAccountDbListener;
import com.evlatia.authenticator.push.db.PushTokenDbHelper;
import com.evlatia.authenticator.push.dialog.DeletePushAccountDialogFragment;
import com.evlatia.authenticator.push.model.DeleteFcmTokenRequest;
import com.evlatia.authenticator.push.model.PushAccountItem;
import com.evlatia.authenticator.push.task.FcmTokenTask;
import com.evlatia.ui.UiThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the push account list. It keeps its own copy of the items, newest first, and
 * registers itself through PushTokenDbHelper so new accounts appear at the top without a reload.
 */
public class PushAccountListAdapter
    extends RecyclerView.Adapter<PushAccountViewHolder>
    implements PushAccountDbListener {

  private static final String TAG = "PushAccountListAdapter";

  /**
   * Guarded by synchronizing on the list itself. Writers change it from any thread and post their
   * view updates through UiThread.run.
   */
  private final List<PushAccountItem> mPushAccountItemList;

  private final View mEmptyView;
  private final RecyclerView mPushAccountListView;


  /**
   * The empty view and the RecyclerView are toggled so that exactly one of them is visible.
   */
  public PushAccountListAdapter(RecyclerView pushAccountListView, View emptyView) {
    Log.v(TAG, "PushAccountListAdapter([pushAccountListView, emptyView]): START");
    mPushAccountItemList = new ArrayList<>();
    mPushAccountListView = pushAccountListView;
    mEmptyView = emptyView;

    //  Register to get push account added and/or deleted events
    PushTokenDbHelper.setPushDbListener(this);
  }


  @Override
  protected void finalize() throws Throwable {
    super.finalize();

    //  Unregister from push account added and/or deleted events
    PushTokenDbHelper.removePushDbListener(this);
  }

  /**
   * The swipe listener is attached once per created holder, so it stays with that holder as it is
   * rebound to other items.
   */
  @Override
  public PushAccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Log.v(TAG, "onCreateViewHolder([parent, viewType]): START");

    //  Create a new View
    ViewGroup pushAccountView = (ViewGroup) LayoutInflater
        .from(parent.getContext())
        .inflate(R.layout.push_account_item, parent, false);

    //  Create an instance of a ViewHolder using the View
    PushAccountViewHolder viewHolder = new PushAccountViewHolder(pushAccountView);

    //  Set the SwipeDetector onTouchListener on the item
    pushAccountView.setOnTouchListener(new SwipeDetector(viewHolder, 0));

    return viewHolder;
  }

  // Replace the contents of a view (invoked by the layout manager)
  @Override
  public void onBindViewHolder(PushAccountViewHolder holder, final int position) {
    Log.v(TAG, "onBindViewHolder([holder, position]): START");

    //  Get element from dataSet at this position and replace the contents of the view
    //  with that element.
    PushAccountItem pushAccountItem;
    // The lock stops a clear/addAll or an insert at index 0 from happening while an item is read
    // by position.
    synchronized (mPushAccountItemList) {
      pushAccountItem = mPushAccountItemList.get(position);
    }

    bindHolderToItem(holder, pushAccountItem);
  }

  //  Return the size of your dataset (invoked by the layout manager)
  @Override
  public int getItemCount() {
    return mPushAccountItemList.size();
  }

  /**
   * The account line is "username@tenant"; for example "user" and "acme" give "user@acme".
   * deletePushAccount matches items by rebuilding this same string, so the two formats must stay
   * identical.
   */
  private void bindHolderToItem(PushAccountViewHolder holder, PushAccountItem pushAccountItem) {
    //  Bind data to views
    holder.mAccountTextView.setText(String.format("%s@%s",
        pushAccountItem.getUsername(), pushAccountItem.getTenantAccount()));
    holder.mTokenIdTextView.setText(pushAccountItem.getDeviceId());
    holder.mDateAddedTextView.setText(pushAccountItem.getDateAddedTimestamp().toString());

    //  Hold the entire item for later
    holder.mPushAccountItem = pushAccountItem;
  }


  /**
   * This touches views, so it must run on the UI thread.
   */
  private void checkForEmptyList() {
    //  IF THERE ARE NO ITEMS TO DISPLAY
    if (mPushAccountItemList.isEmpty()) {
      //  Show both the EmptyView TextView control,
      //  BUT hide the RecyclerView
      mEmptyView.setVisibility(View.VISIBLE);
      mPushAccountListView.setVisibility(View.GONE);
    //  OTHERWISE, THERE ARE ITEMS TO DISPLAY
    } else {
      //  Hide the EmptyView TextView control,
      //  BUT show the RecyclerView
      mEmptyView.setVisibility(View.GONE);
      mPushAccountListView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The contents are replaced rather than the list reference, so the lock object never changes.
   * pushAccountList must not be null, because ArrayList.addAll throws on null.
   */
  public void setPushAccountList(List<PushAccountItem> pushAccountList) {
    //  Clear the current push account list
    //  and set the push account list to the passed in list
    synchronized (mPushAccountItemList) {
      mPushAccountItemList.clear();
      mPushAccountItemList.addAll(pushAccountList);
    }

    UiThread.run(() -> {
      checkForEmptyList();
      notifyDataSetChanged();
    });
  }

  @Override
  public void pushAccountAdded(PushAccountItem pushAccountItem) {
    Log.v(TAG, "pushAccountAdded([pushAccountItem]): START");

    // The list and view changes go through UiThread.run so they happen on the UI thread, together
    // with the notification, whatever thread calls this.
    UiThread.run(new Runnable() {
      @Override
      public void run() {
        //  Add push account item to internal list
        synchronized (mPushAccountItemList) {
          // Index 0 keeps the newest account first.
          mPushAccountItemList.add(0, pushAccountItem);
        }

        //  IF THE RECYCLER VIEW IS HIDDEN (BUT THE EMPTY VIEW IS SHOWING AND COVERING UP THE
        //  RECYCLER VIEW)
        if (mPushAccountListView.getVisibility() != View.VISIBLE) {
          //  Hide the empty view
          //  AND
          //  Show the recycler view
          mEmptyView.setVisibility(View.GONE);
          mPushAccountListView.setVisibility(View.VISIBLE);
        }

        //  Notify any registered observers that the item set reflected at position
        //  has been newly inserted. The item previously at position is Now at
        //  position + itemCount
        notifyItemInserted(0);
        // Scroll so the new row at the top is on screen.
        mPushAccountListView.scrollToPosition(0);
      }
    });
  }

  /**
   * Per-row touch listener. Dragging a row right by more than its own height turns it red with
   * white text, and lifting the finger then opens the delete confirmation. A shorter drag springs
   * back, and left drags never move the row.
   */
  public class SwipeDetector implements View.OnTouchListener {

    private final int DARK_RED = Color.rgb(128, 0, 0);
    private final int BLACK = Color.rgb(0, 0, 0);
    private final int WHITE = Color.rgb(255, 255, 255);

    /**
     * Horizontal pixels before this row claims the gesture; below this, the RecyclerView can still
     * scroll. mStartX is reset at the lock point, so the finger travels both distances. For a 150
     * px row that is more than 30 px, then more than 150 px, about 180 px in total.
     */
    private static final float MIN_LOCK_TOUCH_EVENT_DISTANCE = 30f;

    private PushAccountViewHolder mPushAccountViewHolder;
    private RecyclerView mListView;
    private float mStartX;
    /**
     * This colour is captured at construction and restored after the red highlight. The main view
     * background must be a ColorDrawable, or the cast throws.
     */
    private int mainViewOriginalColor;
    /**
     * True from the moment the drag passes MIN_LOCK_TOUCH_EVENT_DISTANCE until ACTION_UP or
     * ACTION_CANCEL.
     */
    private boolean mBlockingOtherSwipeEvents = false;

    public SwipeDetector(PushAccountViewHolder pushAccountViewHolder, int viewPosition) {
      this.mPushAccountViewHolder = pushAccountViewHolder;

      //  Save the original main view color
      mainViewOriginalColor = ((ColorDrawable) mPushAccountViewHolder.mMainView.getBackground())
          .getColor();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
      boolean returnValue = false;

      float deltaX;

      //  The largest delta before deleting is the view height
      int largestDeltaBeforeDeleting = view.getHeight();

      switch (motionEvent.getAction()) {
        //  ACTION_DOWN happens ONLY once per touch and only on the view that was first touched
        //  by the user.
        case MotionEvent.ACTION_DOWN:
          mStartX = motionEvent.getX();

          // Returning true claims the gesture. Without it, this view would not receive the
          // following MOVE and UP events.
          returnValue = true;
          break;

        //  ACTION_UP happens ONLY once per touch and only on the view that was first touched
        //  by the user.
        case MotionEvent.ACTION_UP:
          //  Calculate the change in x (distance moved)
          deltaX = calculateDeltaX(motionEvent);

          //  IF THE USER MOVED THE VIEW RIGHT PAST THE LARGEST DELTA BEFORE DELETING
          if (isDelete(largestDeltaBeforeDeleting, deltaX)) {
            //  Swipe remove the view being dragged
            swipeRemove(view);

          //  OTHERWISE, THE USER DID NOT MOVE THE VIEW PASS THE LARGEST DELTA BEFORE A SWIPE
          } else {
            //  Reset the view that is being dragged back to its original location (x: 0)
            resetMainView();
          }

          //  Unblock parent views from intercepting touch events
          blockOtherSwipeEvents(view, false);

          returnValue = true;
          break;

        //  Implies user dragging on screen
        case MotionEvent.ACTION_MOVE:
          //  Calculate the change in x (distance moved)
          deltaX = calculateDeltaX(motionEvent);

          //  IF OTHER EVENTS ARE NOT BLOCKED (THIS WILL BE THE DEFAULT)
          //  AND
          //  THE DELTA X IS GREATER THEAN THE MINIMUM THRESHOLD TO LOCK EVENTS TO THIS VIEW
          //  (WE ASSUME THE DRAGGING IS MEANT FOR THIS VIEW AFTER THIS POINT -- YOU MUST MOVE
          //  THE VIEW PASS THIS THRESHOLD BEFORE DELETION ISSUE -- THUS NORMAL SCROLLING IS ENABLED)
          if (!mBlockingOtherSwipeEvents && Math.abs(deltaX) > MIN_LOCK_TOUCH_EVENT_DISTANCE) {
            //  Save the start X position again so that deltaX starts at 0
            //  once the touch events are locked to this view
            mStartX = motionEvent.getX();

            //  Block other views from intercepting touch events
            //  (why?  Because we do not want other views (parents, e.g., the list view)
            //   to be able to intercept this view's touch events -- we want this view's full
            //   functionality to receive it's touch events)
            blockOtherSwipeEvents(view, true);

          //  OTHERWISE, IF OTHER TOUCH EVENTS ARE BEING BLOCKED
          } else if (mBlockingOtherSwipeEvents) {
            //  IF THE DELTA X IS BIGGER THAN THE LARGEST ALLOWABLE DELTA BEFORE A DELETION OCCURS
            if (isDelete(largestDeltaBeforeDeleting, deltaX)) {
              //  Style the main view to indicate a push account view swipe remove will occur
              mPushAccountViewHolder.mMainView.setBackgroundColor(DARK_RED);
              mPushAccountViewHolder.mAccountTextView.setTextColor(WHITE);
              mPushAccountViewHolder.mTokenIdLabelTextView.setTextColor(WHITE);
              mPushAccountViewHolder.mTokenIdTextView.setTextColor(WHITE);
              mPushAccountViewHolder.mDateAddedLabelTextView.setTextColor(WHITE);
              mPushAccountViewHolder.mDateAddedTextView.setTextColor(WHITE);

              //  Hold the main view at the largest delta before deleting
              mPushAccountViewHolder.mMainView.setX(largestDeltaBeforeDeleting);

            //  OTHERWISE, THE DELTA X IS LESS THAN THE LARGEST ALLOWABLE DELTA
            } else {
              //  Reset the main view colors to it's original state
              resetMainViewColors();

              //  IF the delta-X is less than zero
              //  (this implies the user is dragging left, past the start position)
              if (deltaX < 0) {
                //  Reset the mStartX value to restart the calculations from here and
                //  keep the main view at 0 (it is never moved to the left)
                mStartX = motionEvent.getX();
                // The leftward overshoot is discarded, so a later drag to the right starts moving
                // the row at once.
                deltaX = 0;
              }

              //  Move the main view with the touch event
              //  (this moves the main view out of the way to reveal the delete view (i.e., the
              //  delete icon) while the user drags right)
              mPushAccountViewHolder.mMainView.setX(deltaX);
            }
          }

          returnValue = true;
          break;

        // A cancelled gesture never deletes; the row just springs back.
        case MotionEvent.ACTION_CANCEL:
          //  Unblock parent views from intercepting touch events
          blockOtherSwipeEvents(view, false);
          //  Reset the view that is being dragged back to its original location (x: 0)
          resetMainView();
          break;
      }

      return returnValue;
    }

    /**
     * This is the distance since the last mStartX reset, positive when moving right.
     */
    private float calculateDeltaX(MotionEvent motionEvent) {
      return motionEvent.getX() - mStartX;
    }

    /**
     *  Determine whether this delta X means the user wants to delete
     */
    private boolean isDelete(int largestDeltaBeforeDeleting, float deltaX) {
      // This equals deltaX > largestDeltaBeforeDeleting. With a height of 150, a deltaX of 160
      // deletes and -160 does not.
      return Math.abs(deltaX) > largestDeltaBeforeDeleting && deltaX > 0;
    }

    /**
     * The lookup runs once and is cached; the view with id account_list must be a RecyclerView for
     * the cast.
     */
    private void initViewsToBlock(View view) {
      //  IF THE LIST VIEW HAS NOT BEEN INITIALIZED
      if (mListView == null) {
        //  Init the list view to block if necessary
        mListView = (RecyclerView) view.getRootView().findViewById(R.id.account_list);
      }
    }

    /**
     *  Set the enabled state of other views touch events
     *
     * @param blockEvents {@code true} Do not allow other views to handle (capture) touch events,
     *                    {@code false} Allow other views to handle (capture) touch events.
     */
    private void blockOtherSwipeEvents(View view, boolean blockEvents) {
      //  Init the views to block if necessary
      initViewsToBlock(view);

      //  Save the blocking state
      mBlockingOtherSwipeEvents = blockEvents;

      //  Set the state on the list view
      mListView.requestDisallowInterceptTouchEvent(blockEvents);
    }

    /**
     *  Reset the x position of the main view
     */
    private void resetMainView() {
      //  Reset the view that is being dragged back to its original location (x: 0)
      mPushAccountViewHolder.mMainView.animate().x(0).start();

      //  Reset the main view colors
      resetMainViewColors();
    }

    /**
     * Text reverts to black, not to the colours set in the layout.
     */
    private void resetMainViewColors() {
      mPushAccountViewHolder.mMainView.setBackgroundColor(mainViewOriginalColor);
      mPushAccountViewHolder.mAccountTextView.setTextColor(BLACK);
      mPushAccountViewHolder.mTokenIdLabelTextView.setTextColor(BLACK);
      mPushAccountViewHolder.mTokenIdTextView.setTextColor(BLACK);
      mPushAccountViewHolder.mDateAddedLabelTextView.setTextColor(BLACK);
      mPushAccountViewHolder.mDateAddedTextView.setTextColor(BLACK);
    }

    /**
     * view.getContext() must be an AppCompatActivity for the cast to succeed. The dialog gets the
     * account's username, which the server validates the password for. Confirming calls
     * deletePushAccount, and cancelling springs the row back.
     */
    private void swipeRemove(final View view) {
      //  Get a reference to the fragment manager
      FragmentManager fragmentManager = ((AppCompatActivity)view.getContext()).getSupportFragmentManager();

      //  Create new dialog fragment
      DeletePushAccountDialogFragment deletePushAccountDialog = new DeletePushAccountDialogFragment();

      //  Set the delete view, delete on click, and cancel on click
      deletePushAccountDialog.setUsername(mPushAccountViewHolder.mPushAccountItem.getUsername());
      deletePushAccountDialog.setServer(mPushAccountViewHolder.mPushAccountItem.getServer());
      deletePushAccountDialog.setTenantAccount(mPushAccountViewHolder.mPushAccountItem.getTenantAccount());
      deletePushAccountDialog.setRequireAuthentication(mPushAccountViewHolder.mPushAccountItem.isRequireAuthentication());
      deletePushAccountDialog.setOnDeleteListener(s -> deletePushAccount(view, s));
      deletePushAccountDialog.setOnCancelListener(this::resetMainView);

      //  Show the dialog
      deletePushAccountDialog.show(fragmentManager, "delete_account_dialog_fragment");
    }

    /**
     * Asks the server to drop this device's FCM registration. Only after success is the matching
     * item removed from the local database and the list.
     */
    private void deletePushAccount(final View view, String sessionToken) {
      // account and server are captured now, so the callback matches on the values at swipe time,
      // even if the holder is rebound meanwhile.
      final String account =
          mPushAccountViewHolder.mAccountTextView.getText().toString();
      final String server =
          mPushAccountViewHolder.mPushAccountItem.getServer();

      DeleteFcmTokenRequest deleteFcmTokenRequest = new DeleteFcmTokenRequest();

      // FirebaseInstanceId.getToken() returns null until a token has been issued, and the request
      // then carries null.
      final String token = FirebaseInstanceId.getInstance().getToken();
      deleteFcmTokenRequest.setToken(token);
      deleteFcmTokenRequest.setDeviceId(mPushAccountViewHolder.mPushAccountItem.getDeviceId());
      deleteFcmTokenRequest.setProvisionToken(mPushAccountViewHolder.mPushAccountItem.getProvisionToken());

      FcmTokenTask.runTask(new FcmTokenTask.FcmTokenTaskListener() {
        @Override
        public void onTaskSuccess() {
          Log.d(TAG, "onTaskSuccess: HIA: 1");

          synchronized (mPushAccountItemList) {
            for (PushAccountItem item : mPushAccountItemList) {

              Log.d(TAG, "onTaskSuccess: HIA: item.getUsername(): " + item.getUsername());
              Log.d(TAG, "onTaskSuccess: HIA: account: " + account);
              Log.d(TAG, "onTaskSuccess: HIA: item.getServer(): " + item.getServer());
              Log.d(TAG, "onTaskSuccess: HIA: server: " + server);

              // Rebuilds the "username@tenant" label from bindHolderToItem and also compares the
              // server, so the same account on two servers stays distinct. Only the first match is
              // removed.
              if (account.equals(String.format("%s@%s", item.getUsername(), item.getTenantAccount()))
                  && item.getServer().equals(server)) {
                Log.d(TAG, "onTaskSuccess: HIA: 3");
                PushTokenDbHelper.delete(item);
                resetMainView();
                // Removing inside the for-each works only because the loop breaks right after.
                // Continuing would throw ConcurrentModificationException.
                mPushAccountItemList.remove(item);
                notifyDataSetChanged();
                checkForEmptyList();

                final View rootView = view.getRootView();
                Snackbar.make(rootView,
                    String.format(rootView.getResources().getString(R.string.deleted_push_account),
                        account,
                        server),
                    Snackbar.LENGTH_LONG
                ).show();

                break;
              }
            }
          }
        }

        // On failure nothing is deleted locally; the row springs back and a snackbar names the
        // account and server.
        @Override
        public void onTaskError(String errorMessage, int errorCode) {
          resetMainView();

          final View rootView = view.getRootView();
          Snackbar.make(rootView,
              String.format(rootView.getResources().getString(R.string.error_deleting_push_account),
                  account,
                  server),
              Snackbar.LENGTH_LONG
          ).show();
        }
      }, deleteFcmTokenRequest, server);
    }
  }
}
