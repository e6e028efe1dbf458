/*
 * Lets the user pick the app's theme color from a grid built from the themeColors array resource.
 * Tapping a color stores it under "theme_color" and closes the screen with a slide-out animation.
 * Users without pro status can only pick colors listed in MyApplication.freeColors; other colors
 * show a lock icon, and tapping them only shows a premium toast. The inner adapter builds each
 * grid cell and handles its clicks, reading myApp and grid from the enclosing activity.
 */
package com.ixlavan.callreminder;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.ixlavan.callreminder.drawable.ColorPickerCircleButton;

public class ColorPicker extends AppCompatActivity {


    CustomGrid adapter;

    GridView grid;

    MyApplication myApp;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );

        // Sets the slide-in animation for this screen's entry; it runs before setContentView.
        overridePendingTransition(R.anim.right_to_left_in, R.anim.stay_put);

        setContentView(R.layout.activity_color_picker);

        myApp = (MyApplication)getApplication();

        int[] colors = getResources().getIntArray(R.array.themeColors);

        grid = (GridView)findViewById ( R.id.grid );
        adapter = new CustomGrid( this, colors);
        grid.setAdapter(adapter);


    }

    /**
     * overridePendingTransition must come right after finish for the exit animation to replace the
     * default one.
     */
    private void finishFancy(){
        finish();
        overridePendingTransition(R.anim.stay_put, R.anim.left_to_right_out);
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key also uses the slide-out exit, and the key event is still passed on to the
        // superclass.
        if ( keyCode == KeyEvent.KEYCODE_BACK) {
            finishFancy();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu ( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater ().inflate ( R.menu.menu_color_picker, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {
        int id = item.getItemId ();

        //noinspection SimplifiableIfStatement
        if ( id == R.id.action_settings ) {
            return true;
        }

        return super.onOptionsItemSelected ( item );
    }


    /**
     * Grid adapter in which position i maps directly to buttons[i]; getItem and getItemId return
     * placeholder values, so clicks work from the position instead.
     */
    public class CustomGrid extends BaseAdapter {
        private Context mContext;
        private int[] buttons;

        public CustomGrid ( Context c, int[] buttons) {
            mContext = c;
            this.buttons = buttons;

        }

        @Override
        public int getCount () {
            return buttons.length;
        }

        @Override
        public Object getItem ( int i ) {
            return null;
        }

        @Override
        public long getItemId ( int i ) {
            return 0;
        }

        @Override
        public View getView ( final int i, View view, ViewGroup viewGroup ) {
            // Inflates a new cell only when there is no recycled view to reuse.
            if ( view == null ) {
                view = LayoutInflater.from ( mContext ).inflate ( R.layout.color_grid_item, null );
            }

            ColorPickerCircleButton mButton = (ColorPickerCircleButton) view.findViewById(R.id.colorButton);

            mButton.setColor(buttons[i]);

            // For users without pro status, colors missing from freeColors get a lock icon on top
            // of their color.
            if (! myApp.isPro()){
                if (! MyApplication.freeColors.contains(buttons[i])){
                    mButton.setImageResource(R.drawable.ic_lock);
                }
            }

            mButton.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = grid.getPositionForView(v);//used to get the color of the selected grid item

                    int color = buttons[position];

                    // Pro users may pick any color; other users only those in freeColors. A locked
                    // color shows the toast and leaves the screen open, with the stored color
                    // unchanged.
                    if (myApp.isPro()){
                        myApp.putInt("theme_color", color);
                        finishFancy();
                    } else{
                        if (MyApplication.freeColors.contains(color)){
                            myApp.putInt("theme_color", color);
                            finishFancy();
                        } else{
                            myApp.shortToast(getString(R.string.premium_feature));
                        }
                    }
                }
            });
            return view;
        }
    }
}
