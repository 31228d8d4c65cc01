package org.quavedex.wheeler;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Fragment for editing the wheel's description.
 */
public class DescriptionFragment extends android.support.v4.app.Fragment implements TextWatcher
{
    /**
     * Cast to WheelsetListener in the change callbacks, so the host must implement that
     * interface.
     */
    private Context context;
    
    private EditText descriptionEdit;


    @Override
    public void onAttach( Context context )
    {
        this.context = context;
        
        super.onAttach( context );
    }
    
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // we need to inform the system that we have an options menu - otherwise the
        //  presence of child menu items will not be respected
        setHasOptionsMenu( true );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.fragment_desc, container, false );

        this.descriptionEdit = (EditText)view.findViewById( R.id.description );
        this.descriptionEdit.addTextChangedListener( this );        
        
        return view;
    }
    
    /**
     * Does nothing before the view exists. Clearing fires afterTextChanged, so the host is
     * notified.
     */
    public void clearText()
    {
        if ( this.descriptionEdit != null )
            this.descriptionEdit.getText().clear();
    }
    
    /**
     * Returns the current contents of the description box.
     * @return null if the components have not been instantiated
     */
    public String getDescription()
    {
        // A null result means the view has not been created, which is distinct from an empty
        // description.
        return this.descriptionEdit != null ? this.descriptionEdit.getText().toString() : null;
    }

    /**
     * Permits setting the active form data to the contents of another form's description field.
     * @param description The new description text.
     */
    public void setDescription( String description )
    {
        // Must be called only after view creation, because descriptionEdit is dereferenced
        // unchecked. setText already fires afterTextChanged, so the host receives refreshTitle twice.
        this.descriptionEdit.setText( description );
        
        // refresh the unsaved-changes marker
        ((WheelsetListener)this.context).refreshTitle();
    }

    
    //-------------------------------------------------------------------------------
    // TextWatcher methods
    //-------------------------------------------------------------------------------

    public void beforeTextChanged( CharSequence s, int start, int count, int after )
    {
    }
    
    public void onTextChanged( CharSequence s, int start, int before, int count )
    {
    }
    
    public void afterTextChanged( Editable s )
    {
        ((WheelsetListener)this.context).refreshTitle();
    }
    
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
        case R.id.action_clear:
            // The host is notified through afterTextChanged. Unlike the calculator's clear action,
            // no explicit refreshTitle follows.
            this.clearText();
            return true;
        }
        
        return super.onOptionsItemSelected( item );
    }
    
}
