package org.quavedex.wheeler;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

import java.io.File;

/**
 * Flexible class for showing messages to the user.
 */
public class MessageUtil
{
    /**
     * Returns null when the app's pictures directory is unavailable, or, on API 21 and later, when
     * its storage is not mounted. Below API 21 no mount check is made.
     */
    static File getPicturesDir( Context context )
    {
        File result = context.getExternalFilesDir( Environment.DIRECTORY_PICTURES );
        
        // the per-directory media state check needs API 21
        if ( result != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        		&& !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState( result ) ) )
        	result = null;

        return result;
    }
    
    /**
     * Shows the given message to the user.
     * 
     * @param fragment the fragment from which to get the data to display the message
     * @param messageId the ID for a user-friendly message
     * @param duration how long to show the message
     * @param actionId the ID for a user-friendly message to be used for a callback action
     * @param action if provided, adds a selectable action to the message dialog
     */
    static void showMessage( android.support.v4.app.Fragment fragment, int messageId, int duration, int actionId,
    		View.OnClickListener action )
    {
        // find the "best possible" view in the current activity
        View view = fragment.getActivity().findViewById( R.id.coordinator );
        if ( view == null )
        	view = fragment.getView();
        
        if ( view != null )
        {
            showSnackbar( view, messageId, duration, actionId, action );
        }
        
        else
        	// fall back to using a simple toast
            Toast.makeText( fragment.getActivity(), messageId, duration ).show();
    }

    /**
     * The action is attached only when a listener is given; otherwise actionId is ignored.
     */
    static void showSnackbar( View view, int messageId, int duration, int actionId,
            View.OnClickListener action )
    {
        Snackbar sb = Snackbar.make( view, messageId, duration );
        if ( action != null )
            sb.setAction( actionId, action );
        
        // non-default background color
        sb.getView().setBackgroundColor( Color.GRAY );
        
        sb.show();
    }
    
    /**
     * Same as showSnackbar, but takes literal text instead of resource ids.
     */
    static void showSnackbarText( View view, String messageText, int duration, String actionText,
            View.OnClickListener action )
    {
        Snackbar sb = Snackbar.make( view, messageText, duration );
        if ( action != null )
            sb.setAction( actionText, action );
        
        // non-default background color
        sb.getView().setBackgroundColor( Color.GRAY );
        
        sb.show();
    }
}
