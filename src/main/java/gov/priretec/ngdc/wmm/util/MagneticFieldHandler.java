/*
 * Collects magnetometer, gravity and accelerometer readings, rotates each magnetometer vector into
 * earth-fixed axes and keeps the last 100 values per axis, reporting their medians in nanotesla.
 * onSensorChanged writes the sensor arrays, the three buffers and compassDeg, and the getters read
 * them. startUpdates registers the listener for all three sensors, and stopUpdates unregisters it
 * and empties the buffers. Between startMonitoringCalibrationAlert and
 * stopMonitoringCalibrationAlert, accuracy changes open or close a calibration dialog.
 */
package gov.priretec.ngdc.wmm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import gov.priretec.ngdc.wmm2.R;

import java.util.Arrays;

class MagneticFieldHandler implements SensorEventListener{
    /**
     * Sensor values arrive in microtesla; multiplying by 1000 gives nanotesla.
     */
    private static final int TO_NANO_TESLA = 1000;
    private static final int BUFFER_SIZE = 100;
    private SensorManager sensorManager;
    private AlertDialog calibrationAlert;
    private Activity activity;

    float[] magnetometer = new float[3];
    float[] gravity = new float[3];
    float[] accelerometer = new float[3];
    float[] orientation = new float[3];
    float[] rotationMatrix = new float[9];
    private CircularBuffer x;
    private CircularBuffer y;
    private CircularBuffer z;
    private float compassDeg;
    /**
     * Starts at high, so no calibration dialog appears until the sensor reports a lower accuracy.
     */
    private int currentAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
    MagneticFieldHandler(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        x = new CircularBuffer(BUFFER_SIZE);
        y = new CircularBuffer(BUFFER_SIZE);
        z = new CircularBuffer(BUFFER_SIZE);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        switch(sensorEvent.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(sensorEvent.values, 0, magnetometer, 0, 3);
                break;
            case Sensor.TYPE_GRAVITY:
                System.arraycopy(sensorEvent.values, 0, gravity, 0, 3);
                break;

            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(sensorEvent.values, 0, accelerometer, 0, 3);
                break;
            default:
                return;
        }
        // Only gravity and magnetometer feed the matrix; accelerometer readings are just stored.
        // The call fails, and nothing is added, for instance before any gravity reading has
        // arrived. The matrix rows are the east, north and up axes, so x is the east component, y
        // the north component and the negated z the downward component.
        if (SensorManager.getRotationMatrix( rotationMatrix, null, gravity, magnetometer )) {
            x.add(TO_NANO_TESLA *(magnetometer[0] * rotationMatrix[0] + magnetometer[1] * rotationMatrix[1]
                    + magnetometer[2] * rotationMatrix[2]));
            y.add(TO_NANO_TESLA *(magnetometer[0] * rotationMatrix[3] + magnetometer[1] * rotationMatrix[4]
                    + magnetometer[2] * rotationMatrix[5]));
            z.add( -TO_NANO_TESLA *(magnetometer[0] * rotationMatrix[6] + magnetometer[1] * rotationMatrix[7]
                    + magnetometer[2] * rotationMatrix[8]));
        }
        // Azimuth comes in radians between -pi and pi. Adding 360 degrees and taking the remainder
        // maps it to 0 to 360; for example, -90 becomes 270.
        SensorManager.getOrientation(rotationMatrix, orientation);
        compassDeg = (float)(Math.toDegrees(orientation[0])+360)%360;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only magnetometer accuracy counts, and only while an activity is being monitored.
        // Otherwise the new accuracy is not recorded either.
        if(activity != null && sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            currentAccuracy = accuracy;
            if(accuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH){
                showCalibrationAlert();
            } else {
                if(calibrationAlert != null && calibrationAlert.isShowing()) {
                    Toast.makeText(activity, "Compass is now calibrated!", Toast.LENGTH_SHORT).show();
                    calibrationAlert.dismiss();
                }
            }
        }
    }

    /**
     * Keeps at most one dialog on screen. Its Not now button also ends monitoring, so the dialog
     * does not reopen until startMonitoringCalibrationAlert runs again.
     */
    private void showCalibrationAlert(){
        if(calibrationAlert != null && calibrationAlert.isShowing()){
            return;
        }
        WebView wv = new WebView(activity);
        wv.loadUrl("file:///android_asset/calibrate.gif");

        calibrationAlert = new AlertDialog.Builder(activity)
                .setTitle("Please calibrate your phone's compass")
                .setView(wv)
                // Add the buttons
                .setCancelable(false)
                .setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        stopMonitoringCalibrationAlert();
                    }
                }).create();
        calibrationAlert.show();
        // Styling comes after show because AlertDialog creates its buttons there. The width is 332
        // dp converted to pixels.
        TextView buttonNegative = calibrationAlert.findViewById(android.R.id.button2);
        buttonNegative.setTextSize(18);
        buttonNegative.setTextColor(activity.getResources().getColor(R.color.light_blue));
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(calibrationAlert.getWindow().getAttributes());
        layoutParams.width = (int)(activity.getResources().getDisplayMetrics().density * 332f);
        calibrationAlert.getWindow().setAttributes(layoutParams);
    }

    void startMonitoringCalibrationAlert(Activity activity){
        this.activity = activity;
        if(currentAccuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH){
            showCalibrationAlert();
        }
    }

    void stopMonitoringCalibrationAlert(){
        if(calibrationAlert != null) {
            calibrationAlert.dismiss();
        }
        calibrationAlert = null;
        activity = null;
    }

    /**
     * Fixed-size ring of floats: add overwrites the oldest slot once the ring is full, and
     * currentSize stops at the capacity.
     */
    private class CircularBuffer {
        private int pos = 0;
        private int currentSize = 0;
        private float[] buffer;
        private int bufferSize;

        CircularBuffer(int size){
            buffer = new float[size];
            this.bufferSize = size;
        }

        void add(float data){
            synchronized (this) {
                // With size 100, the 101st value wraps to slot 0 and overwrites the first.
                if (pos >= bufferSize)
                    pos = 0;
                this.buffer[pos] = data;
                this.pos = pos + 1;
                if(currentSize < bufferSize)
                    currentSize++;
            }
        }

        /**
         * Copying from index 0 covers exactly the filled slots both before wrap-around and after.
         * Order is irrelevant because getMedian sorts the copy.
         */
        float[] getBufferCopy(){
            float[] copy = new float[currentSize];
            for (int i = 0; i < currentSize; i++){
                copy[i] = buffer[i];
            }
            return copy;
        }

        /**
         * Returns 0 for an empty buffer. For an even count it averages the two middle values
         * (sorted 1, 2, 3, 4 gives 2.5); for an odd count it takes the middle one.
         */
        float getMedian(){
            synchronized (this) {
                if(currentSize == 0)
                    return 0;
                float[] sorted = getBufferCopy();
                Arrays.sort(sorted);
                if (currentSize % 2 == 0) {
                    return (sorted[(currentSize / 2)] + sorted[(currentSize / 2) - 1]) / 2;
                }else {
                    return sorted[currentSize / 2];
                }
            }
        }
        boolean isBufferFull(){
            return currentSize >= bufferSize;
        }

        void clear(){
            pos = 0;
            currentSize = 0;
        }


    }

    /**
     * Clearing the buffers keeps old medians out of the next session; the sensor arrays keep their
     * last values.
     */
    void stopUpdates() {
        sensorManager.unregisterListener(this);
        x.clear();
        y.clear();
        z.clear();
    }

    void startUpdates() {
        Sensor mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
        mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
        mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
    }

    float getCompassDeg(){
        return compassDeg;
    }

    float getX(){
        return x.getMedian();
    }

    float getY(){
        return y.getMedian();
    }

    float getZ(){
        return z.getMedian();
    }

    float getXRaw(){
        return magnetometer[0]*TO_NANO_TESLA;
    }

    float getYRaw(){
        return magnetometer[1]*TO_NANO_TESLA;
    }

    float getZRaw(){
        return magnetometer[2]*TO_NANO_TESLA;
    }

    /**
     * Checks only z; all three buffers are filled on the same events.
     */
    boolean isBufferFull(){
        return z.isBufferFull();
    }

    int currentBufferSize(){
        return z.currentSize;
    }

    /**
     * Returns the live array that onSensorChanged overwrites, not a copy.
     */
    float[] getAccelerometers(){
        return accelerometer;
    }
}
