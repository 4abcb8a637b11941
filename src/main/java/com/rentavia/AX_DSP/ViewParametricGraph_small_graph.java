/*
 * Draws a parametric equalizer plot for five filter bands. Each enabled band gets a filled
 * magnitude curve and a dot bitmap at its centre frequency and boost, and a stroked composite
 * curve adds up every band's deviation from the 0 dB line. Each FilterData wraps a DspEqFilter and
 * keeps its dot's pixel position, which the outer setters and onLayout recompute from the shared
 * window_scale_x, window_scale_y and coord_y_offset. Until onLayout runs, the scales are 1 and
 * coord_y_offset is 0, so dot positions are only right after layout. onDraw refreshes each
 * filter's coefficients, evaluates the response in dB with ComputeGraphYValue and maps frequency
 * to x on a log scale.
 */
package com.rentavia.AX_DSP;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

public class ViewParametricGraph_small_graph extends View {

    /**
     * Per-band state: the DspEqFilter that holds frequency, Q, boost and enable flag, plus the dot
     * bitmap, its pixel position, its fill colour and a cached copy of the biquad coefficients.
     */
    public class FilterData {

        public void SetChannel( int new_channel ) {
            eq_filter.SetChannel( new_channel );
        }

        public void SetQ( float new_q ) { eq_filter.SetQ( new_q ); }

        public void SetEnabled( boolean new_state ) {
            eq_filter.SetEnabled( new_state );
        }

        public boolean GetEnabled() {
            return( eq_filter.GetEnabled() );
        }

        Bitmap FilterDotBitMap;
        Bitmap rawFilterDotBitMap;

        DspEqFilter eq_filter;
        boolean data_changed = true;
        int graph_color;
        /**
         * coord_x and coord_y are the top-left corner of the dot bitmap, not its centre.
         */
        int coord_x = 300;
        int coord_y = 0;

        double a1 = 0;
        double a2 = 0;
        double b0 = 0;
        double b1 = 0;
        double b2 = 0;
        /**
         * Only ComputeGraphYValue reads this, to turn a frequency in Hz into a normalized angle.
         */
        double sample_rate = 48000.0;

        // set frequency and update x_position
        void SetFreq( int new_freq ) {
            eq_filter.SetFrequency( new_freq );

            // Log mapping from Hz to design-space x: 1000 Hz gives 100.97 * 6.908 - 246.39 ≈ 451,
            // 20 Hz gives ≈ 56 and 20000 Hz ≈ 753. onDraw uses the same constants, so dots line up
            // with the curves.
            int us_x_center = (int) (100.9719798 * Math.log(new_freq) - 246.3892554);

            us_x_center = (int) ( (float) us_x_center * window_scale_x );
            coord_x = us_x_center;
            // Shifting by half the bitmap width centres the dot on the frequency's x.
            coord_x += -dot_width / 2;
        }

        int GetFreq() {
            return( (int) eq_filter.GetFrequency() );
        }

        void SetFreqY( int new_freq, int new_boost ) {
            // first set boost
            int boost_px = (int) ((float) new_boost * graph_scale_y * window_scale_y);
            // Boost in dB becomes pixels above the 0 dB row. With a 420 px high window, +6 dB
            // gives 59 px, so y = 207 - 59 - 10 = 138.
            coord_y = (int) ((float) (coord_y_offset - boost_px) - dot_height / 2);

            // then freq
            SetFreq( new_freq );
        }

        int GetX() { return( coord_x ); }

        void SetY( int new_coord_y ) {
            coord_y = new_coord_y;
        }

        int GetY() { return( coord_y ); }

        /**
         * The bitmap is scaled to dot_width by dot_height, which is the size the half-width and
         * half-height offsets assume.
         */
        void SetBitMap( int new_resource ) {
            rawFilterDotBitMap = BitmapFactory.decodeResource(getContext().getResources(), new_resource );
            FilterDotBitMap = Bitmap.createScaledBitmap( rawFilterDotBitMap, dot_width, dot_height,false);
        }

        Bitmap GetBitMap() {
            return( FilterDotBitMap );
        }

        void SetEqFilter( DspEqFilter new_filter_data ) { eq_filter = new_filter_data; }

        /**
         * Reads the array as a1, a2, b0, b1, b2. The stored a1 and a2 are negated so that
         * ComputeGraphYValue can use them as the denominator 1 + a1·z⁻¹ + a2·z⁻².
         */
        void UpdateCoefficients() {
            double[] tmp_coefficients = eq_filter.GetCoefficients();

            a1 = -1.0 * tmp_coefficients[0];
            a2 = -1.0 * tmp_coefficients[1];
            b0 = tmp_coefficients[2];
            b1 = tmp_coefficients[3];
            b2 = tmp_coefficients[4];
        }
    }

    // data for boost graphics
    int window_width;
    int window_height;

    private final float graph_y_min = 385;
    /**
     * Pixel row of the 0 dB line in the 790 by 420 design space; onLayout scales it into
     * coord_y_offset.
     */
    private final float graph_y_zero = 207;
    private final float graph_y_max = 31;

    private final float graph_x_min = 17;
    private final float graph_x_max = 731;
    private final float WINDOW_X_SCALE_FACTOR = 1200f;
    private final int number_data_point = 20000;
    /**
     * Indexed directly by frequency in Hz, so the 20000 slots cover the sampled 20 to 19995 Hz.
     */
    int [] composite_y = new int[number_data_point];

    // data for dot positions
    int dot_width = 20;
    int dot_height = 20;
    Paint paint;
    Path path;

    int coord_y_offset;
    float window_scale_y = 1.0f;
    float graph_scale_y = 1.0f;
    float window_scale_x = 1.0f;
    float graph_scale_x = 1.0f;

    /**
     * Design-space size; the window scales are the actual view size divided by these.
     */
    int graph_height = 420;
    int graph_width = 790;

    FilterData filter_data[];

    public ViewParametricGraph_small_graph(Context context) {
        this(context, null, 0);

        setWillNotDraw(false);
    }


    // Every constructor comes here, so the filters, paint and path always exist
    public ViewParametricGraph_small_graph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Exactly five bands are created here, and onLayout and the constructor refer to indices 0
        // to 4 by hand.
        filter_data = new FilterData[5];
        int count;
        for(count = 0; count < 5; count++ ) {
            filter_data[count] = new FilterData();
        }

        // init filters data
        filter_data[0].SetEqFilter(new DspEqFilter(0, 0, 100.0f, 2.14f, 0.0f));
        filter_data[0].SetBitMap(R.drawable.parametric_dot_brown);
        filter_data[0].graph_color = getResources().getColor( R.color.graph_brown);
        // At this point window_scale_x and window_scale_y are 1 and coord_y_offset is 0, so the
        // dot lands 10 px above the top until onLayout repositions it.
        filter_data[0].SetFreqY( 100, 0 );

        filter_data[1].eq_filter = new DspEqFilter(0, 1, 200.0f, 2.14f, 0.0f);
        filter_data[1].SetBitMap(R.drawable.parametric_dot_red);
        filter_data[1].graph_color = getResources().getColor( R.color.graph_red);
        filter_data[1].SetFreqY( 200, 0 );

        filter_data[2].eq_filter = new DspEqFilter(0, 2, 1000.0f, 2.14f, 0.0f);
        filter_data[2].SetBitMap(R.drawable.parametric_dot_orange);
        filter_data[2].graph_color = getResources().getColor( R.color.graph_orange);
        filter_data[2].SetFreqY( 1000, 0 );

        filter_data[3].eq_filter = new DspEqFilter(0, 3, 2000.0f, 2.14f, 0.0f);
        filter_data[3].SetBitMap(R.drawable.parametric_dot_yellow);
        filter_data[3].graph_color = getResources().getColor( R.color.graph_yellow);
        filter_data[3].SetFreqY( 2000, 0 );

        filter_data[4].eq_filter = new DspEqFilter(0, 4, 6000.0f, 2.14f, 0.0f);
        filter_data[4].SetBitMap(R.drawable.parametric_dot_green);
        filter_data[4].graph_color = getResources().getColor( R.color.graph_green);
        filter_data[4].SetFreqY( 6000, 0 );

        paint = new Paint();

        path = new Path();


    }

    public ViewParametricGraph_small_graph(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void onLayout( boolean changed, int l, int t, int r, int b ) {
        setWillNotDraw(false);

        window_height = ( b - t );
        window_width = ( r - l );

        // A view 840 px high gives window_scale_y = 2.0, doubling every vertical distance.
        window_scale_y = (float) window_height / (float) graph_height;
        // Pixels per dB in design space: 12 dB rises 118 px above row 207.
        graph_scale_y = 9.833333f;

        // The scales must be set before the dots are repositioned below, since SetFreq and
        // FilterUpdateY read them.
        coord_y_offset = (int) ((float) graph_y_zero * window_scale_y);

        window_scale_x = (float) window_width / (float) graph_width;
        graph_scale_x = 1.6806723f;

        // force dots to adjust to new window
        filter_data[0].SetFreq( filter_data[0].GetFreq() );
        // Calling SetFreq with the current frequency reruns the x mapping with the new
        // window_scale_x; GetFreq truncates the frequency to a whole number of Hz.
        FilterUpdateY( 0 );

        filter_data[1].SetFreq( filter_data[1].GetFreq() );
        FilterUpdateY( 1 );

        filter_data[2].SetFreq( filter_data[2].GetFreq() );
        FilterUpdateY( 2 );

        filter_data[3].SetFreq( filter_data[3].GetFreq() );
        FilterUpdateY( 3 );

        filter_data[4].SetFreq( filter_data[4].GetFreq() );
        FilterUpdateY( 4 );

        super.onLayout( changed, l, t, r, b);
    }

    /**
     * Only the x position follows the new frequency; nothing here calls invalidate, so the view is
     * not redrawn by this call.
     */
    public void FilterSetFrequency( int index, int new_freq ){
        // do frequency change
        filter_data[index].SetFreq( new_freq );
    }

    /**
     * The float is truncated to whole Hz before use, e.g. 999.9 becomes 999.
     */
    public void FilterSetX( int index, float new_freq ) {
        // do frequency change
        filter_data[index].SetFreq( (int) new_freq );
    }

    /**
     * Updates the filter's boost and moves the dot vertically using the same formula as SetFreqY.
     */
    public void FilterSetBoost( int index, float new_boost ) {
        filter_data[index].eq_filter.SetBoost( new_boost );

        int boost_px = (int) (new_boost * graph_scale_y * window_scale_y);
        // Integer division, so with a 20 px dot this is 10.
        float dot_coord_y_offset = dot_height / 2;

        float position_y = (float) (coord_y_offset - boost_px) - dot_coord_y_offset;
        filter_data[index].SetY( (int) position_y );
    }

    /**
     * Recomputes the dot's y from the boost already stored in the filter, for use after the scales
     * change.
     */
    public void FilterUpdateY( int index ) {
        int boost_px = (int) (filter_data[index].eq_filter.GetBoost() * graph_scale_y * window_scale_y);

        float position_y = (float) (coord_y_offset - boost_px) - dot_height / 2;
        filter_data[index].SetY( (int) position_y );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float filter_dot_center;

        float us_x = 0;
        float us_y;
        int graph_number = 0;

        // window_height / 2 is integer division before the cast, so an odd height rounds down.
        float y_center = (float) (window_height / 2);

        // Disabled filters leave their points on the 0 dB line, so the composite starts from a
        // flat line there.
        Arrays.fill( composite_y, coord_y_offset );

        float y_addition;


        paint.setStrokeWidth( 1 );
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        for( graph_number=0; graph_number<filter_data.length; graph_number++ ) {
            // Null or disabled bands draw nothing and add nothing to the composite.
            if( (filter_data[graph_number] == null) || ( !filter_data[graph_number].GetEnabled() ) ) continue;

            // Coefficients are fetched again on every draw, so changes made through the filter
            // show up on the next redraw.
            filter_data[graph_number].UpdateCoefficients();

            paint.setColor(filter_data[graph_number].graph_color );
            path.reset();
            path.moveTo( window_scale_x * graph_x_min, y_center );

            // draw each graph
            for( int i=20; i<number_data_point; i += 5 ) {
                // magnitude in dB at this frequency
                double unscaled_y = ComputeGraphYValue( graph_number, i );
                // Converts dB to pixels with the same factors the dot position uses.
                float scaled_y = (float) unscaled_y * graph_scale_y * window_scale_y;

                y_addition = (coord_y_offset-scaled_y);

                int real_freq = i;

                // get log scale of real frequency
                us_x = (int) (100.9719798 * Math.log( real_freq ) - 246.3892554);

                // us_x was truncated to an int before scaling, so each sample sits on a whole
                // design-space pixel.
                us_x = us_x * window_scale_x;
                us_y = y_addition;

                path.lineTo(us_x, us_y);


                // Band 0 writes absolute rows. Later bands add their pixel offset from the 0 dB
                // line, which sums their dB values.
                if( graph_number == 0 ) {
                    composite_y[ real_freq ] = (int) us_y;
                }
                else {
                    composite_y[ real_freq ] += (int) (us_y - coord_y_offset );
                }
            }

            // Closing the path down to y_center and back to the start makes the fill region
            // between the curve and mid-height.
            path.lineTo( us_x, y_center );
            path.lineTo( window_scale_x * graph_x_min, y_center );

            canvas.drawPath( path, paint );

            // draw each dot (center frequency)
            filter_dot_center = (float) filter_data[graph_number].GetX();

            // The dot is drawn after its band's fill, so it sits on top. Later bands paint over
            // earlier ones.
            canvas.drawBitmap( filter_data[graph_number].GetBitMap(),
                    filter_dot_center,
                    (float) filter_data[graph_number].GetY(),
                    null );

            filter_data[graph_number].data_changed = false;
        }

        // stroke not fill to draw composite
        paint.setStrokeWidth( 3 );
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor( getResources().getColor( R.color.graph_composite ) );
        paint.setStrokeWidth( 2 );
        path.reset();
        path.moveTo( window_scale_x * graph_x_min, y_center );
        int count_stroke;

        // Uses the same 5 Hz sample steps and x mapping as the band curves, so the composite
        // follows them point for point.
        for( count_stroke=20;count_stroke<number_data_point;count_stroke += 5 ) {

            us_x = (int) (100.9719798 * Math.log( count_stroke ) - 246.3892554);
            us_x = us_x * window_scale_x;
            path.lineTo( us_x, composite_y[count_stroke] );
        }

        canvas.drawPath( path, paint );

        super.onDraw(canvas);
    }

    /**
     * Returns the biquad magnitude in dB at frequency f for one band, using the coefficients
     * cached by UpdateCoefficients.
     */
    private double ComputeGraphYValue( int graph_number, double f ) {
        double a1 = filter_data[graph_number].a1;
        double a2 = filter_data[graph_number].a2;
        double b0 = filter_data[graph_number].b0;
        double b1 = filter_data[graph_number].b1;
        double b2 = filter_data[graph_number].b2;

        // magnitude response in dB of the biquad at frequency f
        double ma_pi = Math.pow( Math.sin( 2.0 * Math.PI * f / (filter_data[graph_number].sample_rate * 2.0)), 2.0);
        // With φ = sin²(πf/fs), this is |H|² written as numerator over denominator in terms of φ.
        // At f = 0, φ = 0, so the result is the DC gain (b0+b1+b2)/(1+a1+a2).
        double computed_db = Math.log10(
                    Math.sqrt(
                            (Math.pow(b0+b1+b2, 2.0) - 4.0*(b0*b1 + 4.0*b0*b2 + b1*b2)*ma_pi + 16.0*b0*b2*ma_pi*ma_pi) /
                                    ( Math.pow(1.0+a1+a2, 2.0) - 4.0*(a1 + 4.0*a2 + a1*a2)*ma_pi + 16.0*a2*ma_pi*ma_pi)
                    ) );

        // The log10 is taken of the amplitude ratio, so multiplying by 20 gives decibels.
        return( computed_db * 20.0 );
    }
}
