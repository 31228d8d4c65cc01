/*
 * Builds an alert dialog that shows the exact and rounded spoke lengths passed in its arguments by
 * the calculator fragment. Each close through its button adds one to a counter in shared
 * preferences, stopping at 15. The close that brings the counter to 15 opens a RateDialogFragment.
 */
package org.quavedex.wheeler;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Dialog for displaying simple spoke length results.
 */
public class ResultsDialog extends android.support.v4.app.DialogFragment
{
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this.getActivity() );
        // This preferences file holds the "RateRequest" counter, which is read and written only
        // inside the close handler.
        SharedPreferences prefs = getActivity().getSharedPreferences( "org.quavedex.wheeler.RATE_REQUEST",
                Context.MODE_PRIVATE );

        // Get the activity inflater to get the layout; pass null as the view root
        LayoutInflater inflater = this.getActivity().getLayoutInflater();

        View dialogView = inflater.inflate( R.layout.dialog_results, null );
        
        // initialize controls
        Bundle args = this.getArguments();
        // Keys exist only for sides that were computed; a missing side keeps the text its layout
        // defines. Example: exact 291.437 shows as "291.44", and rounded 291.0 shows as "291".
        if ( args.containsKey( "LEFT_EXACT" ) )
        {
            ((TextView)dialogView.findViewById( R.id.leftExactValue )).setText(
                    String.format( "%1$.2f", Double.valueOf( args.getDouble( "LEFT_EXACT" ) ) ) );
            if ( args.containsKey( "LEFT_ROUNDED" ) )
                ((TextView)dialogView.findViewById( R.id.leftRoundedValue )).setText(
                        String.format( "%1$.0f", Double.valueOf( args.getDouble( "LEFT_ROUNDED" ) ) ) );
        }
        if ( args.containsKey( "RIGHT_EXACT" ) )
        {
            ((TextView)dialogView.findViewById( R.id.rightExactValue )).setText(
                    String.format( "%1$.2f", Double.valueOf( args.getDouble( "RIGHT_EXACT" ) ) ) );
            if ( args.containsKey( "RIGHT_ROUNDED" ) )
                ((TextView)dialogView.findViewById( R.id.rightRoundedValue )).setText(
                        String.format( "%1$.0f", Double.valueOf( args.getDouble( "RIGHT_ROUNDED" )	) ) );
        }
        
        builder.setView( dialogView )
        	.setTitle( R.string.label_spokelen )
        	.setNegativeButton( R.string.title_button_close, new DialogInterface.OnClickListener()
            {
               public void onClick( DialogInterface dialog, int id )
               {
                   // count how often the results have been closed
                   int rateCount = prefs.getInt( "RateRequest", 0 );

                   // restrict the number of requests
                   if ( rateCount < 15 )
                   {
                       rateCount++;
                       SharedPreferences.Editor editor = prefs.edit();
                       editor.putInt( "RateRequest", rateCount );
                       editor.commit();

                       dialog.dismiss();

                       if ( rateCount == 15 )
                       {
                           android.support.v4.app.DialogFragment newFragment = new RateDialogFragment();
                           newFragment.show( getActivity().getSupportFragmentManager(), RateDialogFragment.class.getSimpleName() );
                       }
                   }
               }	// onClick()
           } );

        return builder.create();
    }
}
