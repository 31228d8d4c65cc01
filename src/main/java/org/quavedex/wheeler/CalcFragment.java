/*
 * Collects wheel measurements in eight numeric text fields and three spinners, keeps them in one
 * SpokeCalc model, and turns them into left and right spoke lengths shown in a results dialog.
 * Text fields reach the model only when readInputs copies them, on demand. Spinner choices are
 * written into the model by onItemSelected as soon as they change. Every edit or changed selection
 * calls refreshTitle on the host, which must implement WheelsetListener. The host can serialize
 * the inputs with toBundle, restore them from a database cursor with loadFromCursor, or wipe them
 * with clearFields; toBundle and loadFromCursor use the views, so onCreateView must have run
 * first.
 */
package org.quavedex.wheeler;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Fragment for collecting inputs and performing spoke length calculations.
 */
public class CalcFragment extends android.support.v4.app.Fragment implements TextWatcher, AdapterView.OnItemSelectedListener
{
    /**
     * Kept from the attach callback and cast to WheelsetListener in every change callback, so the
     * host must implement that interface or the first edit or selection throws ClassCastException.
     */
    private Context context;

    /**
     * Each of the eight text inputs registers this fragment as its TextWatcher, and readInputs
     * maps each one to a single SpokeCalc setter.
     */
    private EditText    erdEdit;
    private EditText    offsetEdit;
    private EditText    leftFlangeDiamEdit;
    private EditText    rightFlangeDiamEdit;
    private EditText    leftFlangeDistEdit;
    private EditText    rightFlangeDistEdit;
    private EditText    hubLengthEdit;
    private EditText    spokeHoleEdit;
    /**
     * Spoke count positions index SpokeCalc.SPOKE_COUNTS, so position i stands for
     * SPOKE_COUNTS[i], not for the count itself. Intersection spinner positions are used directly
     * as the crossing count.
     */
    private Spinner     spokeCountSpinner;
    private Spinner     leftIntersectionsSpinner;
    private Spinner     rightIntersectionsSpinner;
    
    /**
     * Set in onCreate; calculate logs its "calculate_attempt" and "calculate_success" events
     * through it.
     */
    private FirebaseAnalytics   analytics;

    /**
     * The one model behind the form. Spinner callbacks write crossings and spoke count into it
     * immediately, and readInputs overwrites the eight measurements. calculate, showResults and
     * toBundle read from it.
     */
    private final SpokeCalc   wheelData = new SpokeCalc();

    
    @Override
    public void onAttach( Context context )
    {
        // onAttach runs before onCreateView, so context is set by the time the spinner adapters
        // are built with it.
        this.context = context;
        
        super.onAttach( context );
    }


    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // we need to inform the system that we have an options menu - otherwise the presence of
        //  child menu items will not be respected
        setHasOptionsMenu( true );

        this.analytics = FirebaseAnalytics.getInstance( getContext() );
    }
    
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Inflated with attachToRoot false; the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate( R.layout.fragment_calc, container, false );

        // collect the numeric edit fields
        this.erdEdit = (EditText)view.findViewById( R.id.calcErd );
        this.erdEdit.addTextChangedListener( this );

        this.offsetEdit = (EditText)view.findViewById( R.id.calcOffset );
        this.offsetEdit.addTextChangedListener( this );

        this.leftFlangeDiamEdit = (EditText)view.findViewById( R.id.calcFlangeDiamLeft );
        this.leftFlangeDiamEdit.addTextChangedListener( this );

        this.rightFlangeDiamEdit = (EditText)view.findViewById( R.id.calcFlangeDiamRight );
        this.rightFlangeDiamEdit.addTextChangedListener( this );

        this.leftFlangeDistEdit = (EditText)view.findViewById( R.id.calcFlangeDistanceLeft );
        this.leftFlangeDistEdit.addTextChangedListener( this );

        this.rightFlangeDistEdit = (EditText)view.findViewById( R.id.calcFlangeDistanceRight );
        this.rightFlangeDistEdit.addTextChangedListener( this );

        this.hubLengthEdit = (EditText)view.findViewById( R.id.calcOld );
        this.hubLengthEdit.addTextChangedListener( this );

        this.spokeHoleEdit = (EditText)view.findViewById( R.id.calcSpokeHole );
        this.spokeHoleEdit.addTextChangedListener( this );

        // collect the spokenum spinner
        this.spokeCountSpinner = (Spinner)view.findViewById( R.id.calcNumberSpokes );
        // Entries are added in SPOKE_COUNTS order, so adapter position i shows SPOKE_COUNTS[i] and
        // onItemSelected maps the position back through the same array.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>( this.context,
                android.R.layout.simple_spinner_item );
        for ( int count : SpokeCalc.SPOKE_COUNTS )
        {
            spinnerArrayAdapter.add( Integer.toString( count ) );
        }
        spinnerArrayAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        this.spokeCountSpinner.setAdapter( spinnerArrayAdapter );
        // default spoke count
        this.spokeCountSpinner.setSelection( 4 );
        // A spinner reports its current selection to the listener once it is laid out, so this
        // listener also fills the model's initial spoke count, not just later user choices.
        this.spokeCountSpinner.setOnItemSelectedListener( this );
        
        // collect the intersections spinners
        this.leftIntersectionsSpinner = (Spinner)view.findViewById( R.id.calcIntersectionsLeft );
        // Both intersection spinners get separate adapters built from the same string array, so
        // their positions line up: position n means n crossings in the model.
        ArrayAdapter<CharSequence> leftIntersectionsArrayAdapter = ArrayAdapter.createFromResource( this.context,
                R.array.intersections, android.R.layout.simple_spinner_item );
        leftIntersectionsArrayAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        this.leftIntersectionsSpinner.setAdapter( leftIntersectionsArrayAdapter );
        // default number of intersections
        this.leftIntersectionsSpinner.setSelection( 3 );
        this.leftIntersectionsSpinner.setOnItemSelectedListener( this );

        this.rightIntersectionsSpinner = (Spinner)view.findViewById( R.id.calcIntersectionsRight );
        ArrayAdapter<CharSequence> rightIntersectionsArrayAdapter = ArrayAdapter.createFromResource( this.context,
                R.array.intersections, android.R.layout.simple_spinner_item );
        rightIntersectionsArrayAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        this.rightIntersectionsSpinner.setAdapter( rightIntersectionsArrayAdapter );
        // default number of intersections
        this.rightIntersectionsSpinner.setSelection( 3 );
        this.rightIntersectionsSpinner.setOnItemSelectedListener( this );
        
        // set up button listener
        view.findViewById( R.id.doCalc ).setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View view )
            {
                // calculate re-reads every text field first, so the result never uses stale text.
                calculate();
            }
        } );
        
        return view;
    }
    
    /**
     * Each field goes through parseNumber, so an empty or unparsable field becomes null in the
     * model instead of keeping its earlier value. Checking erdEdit stands for all the views, since
     * onCreateView assigns them together. Spinner values are not read here; they reach the model
     * only through onItemSelected.
     */
    private void readInputs()
    {
        // do this only if the fields were instantiated
        if ( this.erdEdit != null )
        {
            // read the field contents
            this.wheelData.setEffectiveRimDiameter( parseNumber( this.erdEdit.getText().toString() ) );
            this.wheelData.setRimOffset( parseNumber( this.offsetEdit.getText().toString() ) );
            this.wheelData.setLeftFlangeDiameter( parseNumber( this.leftFlangeDiamEdit.getText().toString() ) );
            this.wheelData.setRightFlangeDiameter( parseNumber( this.rightFlangeDiamEdit.getText().toString() ) );
            this.wheelData.setLeftFlangeDistance( parseNumber( this.leftFlangeDistEdit.getText().toString() ) );
            this.wheelData.setRightFlangeDistance( parseNumber( this.rightFlangeDistEdit.getText().toString() ) );
            this.wheelData.setHubLength( parseNumber( this.hubLengthEdit.getText().toString() ) );
            this.wheelData.setSpokeHole( parseNumber( this.spokeHoleEdit.getText().toString() ) );
        }
        
    }

    private void calculate()
    {
        // Must come first so the lengths and the "wheelset" string reflect the current text.
        this.readInputs();
        Bundle firebaseProps = new Bundle();
        // The model's toString is attached to every event this method logs, whether attempt or
        // success.
        firebaseProps.putString( "wheelset", this.wheelData.toString() );

        // compute the spoke lengths
        Double leftLength = wheelData.computeLeftSpokeLength();
        Double rightLength = wheelData.computeRightSpokeLength();

        // if no results available, at least one input value must be inconsistent or absent
        if ( leftLength == null && rightLength == null )
        {
            // actionId 0 with a null listener shows the message with no action button.
            MessageUtil.showMessage( this, R.string.msg_data_not_enough, Snackbar.LENGTH_SHORT, 0, null );
            firebaseProps.putString( "msg", this.getString( R.string.msg_data_not_enough ) );
            analytics.logEvent( "calculate_attempt", firebaseProps );

            return;
        }
        
        // captures the resource ID of the cause of the inconsistency
        int msgId = -1;

        // the flange distances are only checked when a positive rim offset is given
        if ( this.wheelData.getRimOffset() != null
                && this.wheelData.getRimOffset().compareTo( Double.MIN_VALUE ) > 0 )
        {
            // Example: offset 5 with left distance 20 and no right distance gives
            // msg_set_both_distances. Left 20 with right 20 gives msg_both_distances_equal. An
            // offset of 0, a negative offset or none skips both checks.
            if ( wheelData.getLeftFlangeDistance() == null
                    || wheelData.getRightFlangeDistance() == null )
            {
                msgId = R.string.msg_set_both_distances;
            }
            else if ( wheelData.getLeftFlangeDistance().compareTo( wheelData.getRightFlangeDistance() ) == 0 )
            {
                msgId = R.string.msg_both_distances_equal;
            }
        }


        // A flange problem does not discard the lengths. The long Snackbar offers a continue
        // action that shows them anyway, and the event is logged as an attempt carrying the
        // message text.
        if ( msgId != -1 )
        {
            firebaseProps.putString( "msg", this.getString( msgId ) );
            analytics.logEvent( "calculate_attempt", firebaseProps );

            // Final copies so the anonymous click listener may capture them.
            final Double finalLeftLength = leftLength;
            final Double finalRightLength = rightLength;
            MessageUtil.showMessage( this, msgId, Snackbar.LENGTH_LONG, R.string.title_button_continue,
                    new View.OnClickListener()
                    {
                        public void onClick( View v )
                        {
                            showResults( finalLeftLength, finalRightLength );
                        }
                    } );
        }

        else
        {
            // if any of the values are still null, just omit the display of that data item
            this.showResults( leftLength, rightLength );
            // The success event carries only the "wheelset" entry, with no "msg".
            analytics.logEvent( "calculate_success", firebaseProps );
        }
    }
    
    /**
     * Displays the results (or whatever results are possible) of the computation on the small
     * 	popup dialog.
     */
    private void showResults( Double leftLength, Double rightLength )
    {
        // A side with a null length gets no keys here. ResultsDialog checks each key with
        // containsKey, so that side's views are left untouched. Rounded values come from the
        // SpokeCalc floor methods, which are given the exact lengths.
        Bundle args = new Bundle();
        if ( leftLength != null )
        {
            args.putDouble( "LEFT_EXACT", leftLength );
            args.putDouble( "LEFT_ROUNDED", this.wheelData.computeLeftSpokeLengthFloor( leftLength ) );
        }
        if ( rightLength != null )
        {
            args.putDouble( "RIGHT_EXACT", rightLength );
            args.putDouble( "RIGHT_ROUNDED", this.wheelData.computeRightSpokeLengthFloor( rightLength ) );
        }

        android.support.v4.app.DialogFragment newFragment = new ResultsDialog();
        newFragment.setArguments( args );
        newFragment.show( this.getActivity().getSupportFragmentManager(), ResultsDialog.class.getSimpleName() );
    }
    
    /**
     * Restores the same defaults as onCreateView: spinner positions 4, 3 and 3 with empty text.
     * Each clear fires afterTextChanged, so the host's title refreshes along the way. The spinner
     * resets reach the model through onItemSelected, not here.
     */
    public void clearFields()
    {
        // do this only if the fields were instantiated
        if ( this.erdEdit != null )
        {
            // clear the contents and reset the spinner
            this.erdEdit.getText().clear();
            this.offsetEdit.getText().clear();
            this.leftFlangeDiamEdit.getText().clear();
            this.rightFlangeDiamEdit.getText().clear();
            this.leftFlangeDistEdit.getText().clear();
            this.rightFlangeDistEdit.getText().clear();
            this.hubLengthEdit.getText().clear();
            this.spokeHoleEdit.getText().clear();
            this.spokeCountSpinner.setSelection( 4 );
            this.leftIntersectionsSpinner.setSelection( 3 );
            this.rightIntersectionsSpinner.setSelection( 3 );
    
            if ( this.erdEdit != null )
            {
                // Scrolls to the top and focuses the first field, so the cleared form starts at
                // its first input.
                ScrollView scrollView = (ScrollView)this.getView().findViewById( R.id.scrollView );
                if ( scrollView != null )
                    scrollView.scrollTo( 0, 0 );
                this.erdEdit.requestFocus();
            }
        }
    }
    
    /*
     *  Parses the user's input; returns null for empty or non-numeric text.
     */
    private Double parseNumber( String numString )
    {
        // Traced examples: null or zero-length text returns null without parsing, "622" gives
        // 622.0, " 5 " gives 5.0 because parseDouble trims whitespace, and "62,2" throws and stays
        // null.
        Double result = null;
        
        if ( !TextUtils.isEmpty( numString ) )
            try
            {
                result = Double.parseDouble( numString );
            }
            catch ( NumberFormatException e )
            {
                // whatever syntax error may be here, the effect is the same:
                //  the value is treated as absent
            }

        return result;
    }

    /*
     *  Saves the current inputs as a Bundle.
     */
    public Bundle toBundle()
    {
        // make sure we have the latest inputs
        this.readInputs();
        
        // A key is written only when its value is non-null, so a reader must treat a missing key
        // as an absent input. The crossing and spoke counts come from the model, where
        // onItemSelected put them.
        final Bundle result = new Bundle();
        if ( this.wheelData.getEffectiveRimDiameter() != null )
            result.putDouble( "erd", this.wheelData.getEffectiveRimDiameter() );
        if ( this.wheelData.getRimOffset() != null )
            result.putDouble( "offset", wheelData.getRimOffset() );
        if ( this.wheelData.getLeftFlangeDiameter() != null )
            result.putDouble( "left_flange_diameter", this.wheelData.getLeftFlangeDiameter() );
        if ( this.wheelData.getRightFlangeDiameter() != null )
            result.putDouble( "right_flange_diameter", this.wheelData.getRightFlangeDiameter() );
        if ( this.wheelData.getLeftFlangeDistance() != null )
            result.putDouble( "left_flange_distance", this.wheelData.getLeftFlangeDistance() );
        if ( this.wheelData.getRightFlangeDistance() != null )
            result.putDouble( "right_flange_distance", this.wheelData.getRightFlangeDistance() );
        if ( wheelData.getHubLength() != null )
            result.putDouble( "hub_length", this.wheelData.getHubLength() );
        if ( this.wheelData.getSpokeHole() != null )
            result.putDouble( "spoke_hole", this.wheelData.getSpokeHole() );
        if ( this.wheelData.getLeftNumCrossing() != null )
            result.putInt( "left_intersections", this.wheelData.getLeftNumCrossing() );
        if ( this.wheelData.getRightNumCrossing() != null )
            result.putInt( "right_intersections", this.wheelData.getRightNumCrossing() );
        if ( this.wheelData.getNumSpokes() != null )
            result.putInt( "spoke_num", this.wheelData.getNumSpokes() );

        // and the calculated results
        Double leftLength = this.wheelData.computeLeftSpokeLength();
        if ( leftLength != null )
            result.putDouble( "left_length", this.wheelData.computeLeftSpokeLength() );
        Double rightLength = this.wheelData.computeRightSpokeLength();
        if ( rightLength != null )
            result.putDouble( "right_length", this.wheelData.computeRightSpokeLength() );
        if ( this.wheelData.computeLeftSpokeLengthFloor( leftLength ) != null )
            result.putDouble( "left_length_rounded", this.wheelData.computeLeftSpokeLengthFloor( leftLength ) );
        if ( this.wheelData.computeRightSpokeLengthFloor( rightLength ) != null )
            result.putDouble( "right_length_rounded", this.wheelData.computeRightSpokeLengthFloor( rightLength ) );
        
        // add the hash of the inputs as a change marker
        result.putInt( "hash", this.hashInputs() );
        
        return result;
    }

    
    /*
     *  Initializes the fields from the given cursor.
     */
    public void loadFromCursor( Cursor cursor )
    {
        // Clearing first means a column that is null, non-positive or unmatched leaves its field
        // empty or at its default, rather than keeping the previous wheel's value.
        this.clearFields();
        
        // ZERO.compareTo(data) < 0 holds only when data > 0, so zero and negative values are never
        // loaded into a field.
        final Double ZERO = Double.valueOf( "0.0" );
        
        int erdIndex = cursor.getColumnIndex( "erd" );
        if ( !cursor.isNull( erdIndex ) )
        {
            Double data = cursor.getDouble( erdIndex );
            // Whole numbers drop the decimal part: 622.0 is shown as "622", while 1.8 stays "1.8".
            if ( ZERO.compareTo( data ) < 0 )
                    this.erdEdit.setText( isWhole( data ) ? String.format( "%1.0f", data ) : data.toString() );
        }
        
        int offsetIndex = cursor.getColumnIndex( "offset" );
        if ( !cursor.isNull( offsetIndex ) )
        {
            Double data = cursor.getDouble( offsetIndex );
            // A stored offset of 0 is skipped too, leaving the field empty. readInputs then gives
            // a null offset, which also skips the flange-distance checks in calculate.
            if ( ZERO.compareTo( data ) < 0 )
                this.offsetEdit.setText( isWhole( data ) ? String.format( "%1.0f", data ) : data.toString() );
        }

        int leftFlangeDiamIndex = cursor.getColumnIndex( "left_flange_diameter" );
        if ( !cursor.isNull( leftFlangeDiamIndex ) )
        {
            Double data = cursor.getDouble( leftFlangeDiamIndex );
            if ( ZERO.compareTo( data ) < 0 )
                this.leftFlangeDiamEdit.setText( isWhole( data ) ? String.format( "%1.0f", data ) : data.toString() );
        }

        int rightFlangeIndex = cursor.getColumnIndex( "right_flange_diameter" );
        if ( !cursor.isNull( rightFlangeIndex ) )
        {
            Double data = cursor.getDouble( rightFlangeIndex );
            if ( ZERO.compareTo( data ) < 0 )
                this.rightFlangeDiamEdit.setText( isWhole( data ) ? String.format( "%1.0f", data ) : data.toString() );
        }

        int leftDistIndex = cursor.getColumnIndex( "left_flange_distance" );
        if ( !cursor.isNull( leftDistIndex ) )
       {
            Double data = cursor.getDouble( leftDistIndex );
            if ( ZERO.compareTo( data ) < 0 )
                this.leftFlangeDistEdit.setText( isWhole( data ) ? String.format( "%1.0f", data ) : data.toString() );
        }
        
        int rightDistIndex = cursor.getColumnIndex( "right_flange_distance" );
        if ( !cursor.isNull( rightDistIndex ) )
        {
            Double data = cursor.getDouble( rightDistIndex );
            if ( ZERO.compareTo( data ) < 0 )
                this.rightFlangeDistEdit.setText( isWhole( data ) ? String.format( "%1.0f", data ) : data.toString() );
        }
        
        int oldIndex = cursor.getColumnIndex( "hub_length" );
        if ( !cursor.isNull( oldIndex ) )
        {
            Double data = cursor.getDouble( oldIndex );
            if ( ZERO.compareTo( data ) < 0 )
                this.hubLengthEdit.setText( isWhole( data ) ? String.format( "%1.0f", data ) : data.toString() );
        }
        
        int holeIndex = cursor.getColumnIndex( "spoke_hole" );
        if ( !cursor.isNull( holeIndex ) )
        {
            Double data = cursor.getDouble( holeIndex );
            if ( ZERO.compareTo( data ) < 0 )
                this.spokeHoleEdit.setText( isWhole( data ) ? String.format( "%1.0f", data ) : data.toString() );
        }
        
        int spokesIndex = cursor.getColumnIndex( "spoke_num" );
        if ( !cursor.isNull( spokesIndex ) )
        {
            int data = cursor.getInt( spokesIndex );
            // A linear search over the counts. If the stored count is not in SPOKE_COUNTS, no
            // position is set and the spinner keeps the default from clearFields.
            for ( int i = 0; i < SpokeCalc.SPOKE_COUNTS.length; i++ )
            {
                if ( SpokeCalc.SPOKE_COUNTS[i] == data )
                        this.spokeCountSpinner.setSelection( i );
            }
        }
        
        int leftIntersectionsIndex = cursor.getColumnIndex( "left_intersections" );
        if ( !cursor.isNull( leftIntersectionsIndex ) )
        {
            int data = cursor.getInt( leftIntersectionsIndex );
            // The stored crossing count is used directly as the spinner position. Values outside 0
            // to 5 are ignored and leave the default.
            if ( data >= 0 && data <= 5 )
                this.leftIntersectionsSpinner.setSelection( data );
        }

        int rightIntersectionsIndex = cursor.getColumnIndex( "right_intersections" );
        if ( !cursor.isNull( rightIntersectionsIndex ) )
        {
            int data = cursor.getInt( rightIntersectionsIndex );
            if ( data >= 0 && data <= 5 )
                this.rightIntersectionsSpinner.setSelection( data );
        }
         
        // bring the model up to date with the loaded values
        this.readInputs();
        ((WheelsetListener)this.context).markSaved();
        ((WheelsetListener)this.context).refreshTitle();
    } 
    
    /**
     * Captures the current data into a hash value that can be used to detect changes in an
     * 	underlying data set or when the user changes the raw inputs.
     * 
     * @return an int that can be used to detect changes
     */
    private int hashInputs()
    {
        // A 31-based rolling hash over the raw text and the spinner positions, so the order of the
        // fields matters and int overflow simply wraps. Text is hashed as typed, so "622" and
        // "622.0" give different hashes even though both parse to 622.0.
        int result = 0;
        
        result = result * 31 + erdEdit.getText().toString().hashCode();
        result = result * 31 + offsetEdit.getText().toString().hashCode();
        result = result * 31 + leftFlangeDiamEdit.getText().toString().hashCode();
        result = result * 31 + rightFlangeDiamEdit.getText().toString().hashCode();
        result = result * 31 + leftFlangeDistEdit.getText().toString().hashCode();
        result = result * 31 + rightFlangeDistEdit.getText().toString().hashCode();
        result = result * 31 + hubLengthEdit.getText().toString().hashCode();
        result = result * 31 + spokeHoleEdit.getText().toString().hashCode();
        // Example for the spinner part: positions 4, 3 and 3 fold in as r*31+4, then *31+3, then
        // *31+3.
        result = result * 31 + spokeCountSpinner.getSelectedItemPosition();
        result = result * 31 + leftIntersectionsSpinner.getSelectedItemPosition();
        result = result * 31 + rightIntersectionsSpinner.getSelectedItemPosition();
        
        return result;
    }

    /**
     * Used to determine how many decimal places should be shown for loaded values.
     *
     * @return true if the value is a whole number
     */
    private boolean isWhole( Double value )
    {
        // Examples: 622.0 equals its floor, so true. 622.5 does not, so false. Infinities equal
        // their floor but are excluded explicitly, so false. NaN fails the equality, so false.
        return ( value.doubleValue() != Math.floor( value.doubleValue() )
                || Double.isInfinite( value.doubleValue() ) ) ? false : true;
    }

    public void beforeTextChanged( CharSequence s, int start, int count, int after )
    {
    }
    
    public void onTextChanged( CharSequence s, int start, int before, int count )
    {
    }
    
    /**
     * Runs for every change to any of the eight fields, including the clears in clearFields and
     * the setText calls in loadFromCursor, so the host re-evaluates its title each time.
     */
    public void afterTextChanged( Editable s )
    {
        ((WheelsetListener)this.context).refreshTitle();
    }

    /*
     *  (non-Javadoc)
     * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView,
     * 		android.view.View, int, long)
     */
    public void onItemSelected( AdapterView<?> parent, View view, int pos, long id )
    {
        // The refresh is skipped while the model's value is still null, so a first selection is
        // not counted as a change. The model is written only after the comparison, so the check
        // sees the old value. The Integer is unboxed, so numbers are compared, not references.
        switch ( parent.getId() )
        {
        case R.id.calcIntersectionsLeft:
            Integer currLeftIntersections = this.wheelData.getLeftNumCrossing();
            if ( currLeftIntersections != null && currLeftIntersections != pos )
                ((WheelsetListener)this.context).refreshTitle();
            this.wheelData.setLeftNumCrossing( Integer.valueOf( pos ) );
            break;
        
        case R.id.calcIntersectionsRight:
            Integer currRightIntersections = this.wheelData.getRightNumCrossing();
            if ( currRightIntersections != null && currRightIntersections != pos )
                ((WheelsetListener)this.context).refreshTitle();
            this.wheelData.setRightNumCrossing( Integer.valueOf( pos ) );
            break;
        
        case R.id.calcNumberSpokes:
            Integer currNumSpokes = this.wheelData.getNumSpokes();
            // Compares against the count rather than the position, because the model stores
            // SPOKE_COUNTS[pos].
            if ( currNumSpokes != null && currNumSpokes != SpokeCalc.SPOKE_COUNTS[ pos ] )
                ((WheelsetListener)this.context).refreshTitle();
            this.wheelData.setNumSpokes( Integer.valueOf( SpokeCalc.SPOKE_COUNTS[ pos ] ) );
            break;
        }
    }
    

    /*
     *  (non-Javadoc)
     * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
     */
    public void onNothingSelected( AdapterView<?> parent )
    {
        // unused
    }
    
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
        case R.id.action_share:
            return true;

        case R.id.action_clear:
            // Clearing already fires afterTextChanged; this explicit refreshTitle also covers the
            // case where nothing changed.
            this.clearFields();
            ((WheelsetListener)this.context).refreshTitle();
            return true;
        }
        
        // Any other item falls through to the default fragment handling.
        return super.onOptionsItemSelected( item );
    }
}
