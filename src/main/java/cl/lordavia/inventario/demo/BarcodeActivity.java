/*
 * Scans a product barcode with the back camera and returns the decoded text to the caller as the
 * "barcode" extra with RESULT_OK. The camera is opened from surfaceCreated or onResume, and
 * released from onPause or surfaceDestroyed. Preview frames are decoded with ZXing on a worker
 * thread. The `finished` flag lets only the first successful decode set the result and finish the
 * activity.
 */
package cl.lordavia.inventario.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class BarcodeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * `decoding` and `finished` are volatile because the camera callback, the worker thread and
     * the UI thread all read them.
     */
    Camera camera; SurfaceView surface; volatile boolean decoding = false, finished = false; long last = 0;
    /**
     * The surface gets layout weight 1, so it fills the space between the label and the Cancel
     * button. Registering the callback is what triggers open() once the surface exists.
     */
    @Override public void onCreate(Bundle state) { super.onCreate(state); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(16,24,16,20); root.setFitsSystemWindows(true); root.setBackgroundColor(0xFF0B0B0B); TextView label=new TextView(this); label.setText("Escanear producto\nApunta al código completo y acerca o aleja el teléfono."); label.setTextColor(0xFFFFFFFF); label.setTextSize(20); root.addView(label); surface=new SurfaceView(this); root.addView(surface,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); Button cancel=new Button(this); cancel.setText("Cancelar"); cancel.setOnClickListener(v -> finish()); root.addView(cancel); setContentView(root); surface.getHolder().addCallback(this); }
    @Override public void surfaceCreated(SurfaceHolder h) { open(h); }
    /**
     * Opening is a no-op if a camera is already held. The first back-facing camera is used,
     * falling back to id 0. The preview size is the largest by area with width up to 1280.
     * Orientation example: sensor 90 and display ROTATION_90 give (90-90+360)%360 = 0. On any
     * failure the camera is released and a dialog offers to go back.
     */
    void open(SurfaceHolder h) { if(camera!=null)return; try { Camera.CameraInfo info=new Camera.CameraInfo(); int id=0; for(int i=0;i<Camera.getNumberOfCameras();i++){Camera.getCameraInfo(i,info); if(info.facing==Camera.CameraInfo.CAMERA_FACING_BACK){id=i;break;}} camera=Camera.open(id); Camera.Parameters p=camera.getParameters(); Camera.Size size=null; for(Camera.Size s:p.getSupportedPreviewSizes()) if(s.width<=1280&&(size==null||s.width*s.height>size.width*size.height)) size=s; if(size!=null)p.setPreviewSize(size.width,size.height); List<String> focus=p.getSupportedFocusModes(); if(focus!=null&&focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE); camera.setParameters(p); Camera.getCameraInfo(id,info); int rotation=getWindowManager().getDefaultDisplay().getRotation(); int degrees=0; if(rotation==Surface.ROTATION_90)degrees=90; else if(rotation==Surface.ROTATION_180)degrees=180; else if(rotation==Surface.ROTATION_270)degrees=270; camera.setDisplayOrientation((info.orientation-degrees+360)%360); camera.setPreviewDisplay(h); camera.setPreviewCallback(this); camera.startPreview(); } catch(Exception e){close(); new AlertDialog.Builder(this).setMessage("No pudimos abrir la cámara. Puedes escribir el código manualmente.").setPositiveButton("Volver",(d,w)->finish()).setOnCancelListener(d->finish()).show();} }
    @Override public void surfaceChanged(SurfaceHolder h,int f,int w,int hh){} @Override public void surfaceDestroyed(SurfaceHolder h){close();}
    /**
     * When the surface is still valid after a pause, surfaceCreated won't fire again, so the
     * camera is reopened here.
     */
    @Override protected void onResume(){super.onResume();if(surface!=null&&surface.getHolder().getSurface().isValid())open(surface.getHolder());}
    @Override protected void onPause(){close();super.onPause();}
    /**
     * release() still runs if stopPreview throws, and camera is nulled so open() can run again.
     */
    void close(){if(camera!=null){try{camera.setPreviewCallback(null);camera.stopPreview();}catch(Exception ignored){}camera.release();camera=null;}}
    /**
     * Frames are dropped while a decode is running, after a result, or within 400 ms of the last
     * start.
     */
    @Override public void onPreviewFrame(byte[] data, Camera cam) {
        // The worker reads its own copy of the frame and only the first width*height luminance
        // bytes. The rotation sends (x,y) to row x, column height-1-y; with width 4 and height 3,
        // (0,0) lands at index 2. If both attempts fail, the exception is swallowed and `decoding`
        // resets, so a later frame is tried.
        if(finished||decoding||System.currentTimeMillis()-last<400)return; decoding=true; last=System.currentTimeMillis(); Camera.Size s=cam.getParameters().getPreviewSize(); final byte[] frame=data.clone();
        // Decode off the UI thread; if nothing is found, retry with the frame rotated 90 degrees.
        new Thread(()->{try{MultiFormatReader reader=new MultiFormatReader(); Map<DecodeHintType,Object> hints=new EnumMap<>(DecodeHintType.class); hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.EAN_13,BarcodeFormat.EAN_8,BarcodeFormat.UPC_A,BarcodeFormat.UPC_E,BarcodeFormat.CODE_128,BarcodeFormat.CODE_39,BarcodeFormat.ITF)); hints.put(DecodeHintType.TRY_HARDER,Boolean.TRUE); String result; try{BinaryBitmap b=new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(frame,s.width,s.height,0,0,s.width,s.height,false))); result=reader.decode(b,hints).getText();}catch(NotFoundException ignored){byte[] rotated=new byte[s.width*s.height]; for(int y=0;y<s.height;y++)for(int x=0;x<s.width;x++)rotated[x*s.height+s.height-y-1]=frame[y*s.width+x]; BinaryBitmap b=new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(rotated,s.height,s.width,0,0,s.height,s.width,false))); result=reader.decode(b,hints).getText();} final String barcode=result; runOnUiThread(()->{if(!finished&&!isFinishing()){finished=true;setResult(RESULT_OK,new Intent().putExtra("barcode",barcode));finish();}});}catch(Exception ignored){}finally{decoding=false;}}).start();
    }
}
