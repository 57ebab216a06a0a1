/*
 * Bridges the native talk library to Java. Static native calls carry requests out, and event turns
 * incoming event bytes into a string and hands it to UiEventHandler. The rest renders video frames
 * onto a SurfaceView through shared static state. setSurfaceView creates a Handler on the calling
 * thread's looper, setRect gives the source rectangle, and getBitmap returns a frame buffer sized
 * to the view. updateBitmap marks a draw in progress and posts a message whose handler calls
 * drawBitmap; the drawing flag keeps getBitmap returning null until that draw, or
 * onBitmapDrawCompleted, clears it.
 */
package com.ixdavo.v700;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.UnsupportedEncodingException;

public class talk {
	static {
	    	// Runs once at class initialization; if the library cannot be loaded, the class fails
	    	// to initialize and none of its members can be used.
	    	System.loadLibrary("talk");
    }
    /**
     * Offset and size of the source rectangle set by setRect; the size drives scaleX and scaleY.
     */
    private static int drawX;
    private static int drawY;
    private static int sourceWidth;
    private static int sourceHeight;
    @SuppressWarnings("unused")
	private static volatile boolean bitmapPending;
    /**
     * Last size passed to getBitmap; a change recycles and rebuilds frame.
     */
    private static int viewWidth = 0;
    private static int viewHeight = 0;
    /**
     * Shared buffer that getBitmap returns or setBitmap replaces, and the bitmap the Handler
     * draws.
     */
    private static Bitmap frame = null;
    private static float scaleX = 0;
    private static float scaleY = 0;
    /**
     * True from updateBitmap until drawBitmap or onBitmapDrawCompleted runs; while it is set,
     * getBitmap returns null.
     */
    private static boolean drawing = false;
    
	public static native int init();
    public static native int arx(short[] buf, int size);
    public static native int atx(short[] buf, int size);
    public static native void exit();
    public static native String to(byte[] evt, byte[] data);
    
    private static SurfaceView surfaceView = null;
	private static SurfaceHolder surfaceHolder = null;

	// Guesses whether the bytes are UTF-8 rather than GBK.
	private static boolean is_utf8(byte[] utf8, int len) {
		boolean is_utf8 = true;
		int utf_8 = 0, invalid = 0;
		if (utf8 != null) {
			int i = 0;
			while(i < len) {
				// Bytes 1 to 126 count as ASCII and advance one; 0 and 127 fall to the final else
				// and count as invalid.
				if (utf8[i] > 0 && utf8[i] < 127) {
					i++;
				}else if(((utf8[i] & 0xE0) == 0xC0) && ((i + 1) < utf8.length)) {
					if ((utf8[i + 1] & 0xC0) == 0x80){
						// For lead bytes 0xC0 to 0xDF and continuation bytes 0x80 to 0xBF the test
						// below always holds, so a well-formed pair such as C3 A9 counts as
						// invalid.
						int c = (utf8[i] & 0xFF);
						int d = (utf8[i + 1] & 0XFF);
						// a pair that also fits the GBK range counts against UTF-8
						if ((c >= 0x81) && (c <= 0xFE) && (d >= 0x40) && (d <= 0xFE) && (d != 0x7F)) {
							invalid++;
							i += 2;
							is_utf8 = false;	
						} else{
							utf_8++;
							i += 2;
							is_utf8 = false;	
						}
					}else {
						i += 2;
						invalid++;
						is_utf8 = false;	
					}
				}else if((utf8[i] & 0xF0) == 0xE0 && ((i + 2) < utf8.length)) {
					if ((utf8[i + 1] & 0xC0) == 0x80 && (utf8[i + 2] & 0xC0) == 0x80){
						utf_8++;
						i += 3;
						is_utf8 = false;
					} else {
						i += 2;
						invalid++;
						is_utf8 = false;
					}	
				} else if((utf8[i] & 0xF8) == 0xF0 && ((i + 3) < utf8.length)) {
					if ((utf8[i + 1] & 0xC0) == 0x80 && (utf8[i + 2] & 0xC0) == 0x80 && (utf8[i + 3] & 0xC0) == 0x80){
						utf_8++;
						i += 4;
						is_utf8 = false;	
					}else {
						i += 2;
						invalid++;
						is_utf8 = false;	
					}
				}else {
					// Any other byte, including a stray continuation byte or a lead byte too near
					// the end of the array, counts as invalid and skips two bytes.
					i += 2;
					invalid++;
					is_utf8 = false;	
				}
			}
		    // Any non-ASCII byte clears is_utf8 during the scan; it is restored when nothing was
		    // invalid or valid sequences number at least a tenth of the invalid ones. Example: E4
		    // B8 AD alone gives utf_8 1 and invalid 0, so true; 1 valid and 11 invalid gives 10 <
		    // 11, so false and the caller decodes as GBK. Null input returns true.
		    if(!is_utf8 && (invalid <= 0 || utf_8 * 10 >= invalid)) {
			    is_utf8 = true;
		    }
		}
		return is_utf8;
	}
    
    public static String event(String event_name, byte[] event_details) {
    	String details = null;
		// Null event_details throws here. Bytes judged not UTF-8 are decoded as GBK; if GBK is
		// unsupported, details stays null and parsing handlers see an empty document.
		if (!is_utf8(event_details, event_details.length)) {
			try {
				details = new String(event_details, 0, event_details.length, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}else {
			// Bytes judged UTF-8 are decoded with the platform default charset.
			details = new String(event_details, 0, event_details.length);
		}
		// Returns the handler's XML reply, or null when setup_event has not run or no handler has
		// this name.
		return UiEventHandler.event(event_name, details);
    }
    
    public static String request(final String path, final String content) {
    	// A null path or content falls back to a fixed default string; both are encoded with the
    	// platform default charset before the native call.
    	final byte[] api = (path != null) ? path.getBytes() : "/talk/stop".getBytes();
    	final byte[] data = (content != null) ? content.getBytes() : "2020210".getBytes();
    	return talk.to(api, data);
    }

    public static void setSurfaceView(SurfaceView view) {
    	surfaceView = view;
        if (surfaceView != null) {
        	surfaceHolder = surfaceView.getHolder();
        } else {
        	surfaceHolder = null;
        }
        // Created once per setSurfaceView/stopSurfaceView cycle and bound to the calling thread's
        // looper; it draws the current frame field, not anything carried by the message.
        if(handler == null) {
        	handler = new Handler() {
    			@Override
    			public synchronized void handleMessage(Message msg) {
    				drawBitmap(frame);
    			}
    		};
        }
    }
    
    public static void stopSurfaceView() {
    	// Full reset that also drops the Handler, so updateBitmap does nothing until
    	// setSurfaceView creates a new one.
    	drawX = 0;
    	drawY = 0;
    	sourceWidth = 0;
    	sourceHeight = 0;
    	handler = null;
    	surfaceHolder = null;
    	surfaceView = null;
    	drawing = false;
    	frame = null;
    	viewWidth = 0;
    	viewHeight = 0;
    	scaleX = 0;
    	scaleY = 0;
    	bitmapPending = false;
    }
    
    public static void pauseSurfaceView() {
    	// Unlike stopSurfaceView, keeps the Handler, frame, sizes and scales, so getBitmap returns
    	// null and drawBitmap skips drawing until setSurfaceView supplies a view again.
    	surfaceHolder = null;
    	surfaceView = null;
    }

    public static Bitmap getBitmap(int width, int height) {
    	Bitmap bitmap = null;
    	// Returns null when there is no view or a draw is pending, so the caller cannot write into
    	// frame while it is being drawn.
    	if ((surfaceView != null) && (!drawing)) {
    		if((width != viewWidth) || (height != viewHeight)) {
    			viewWidth = width;
    			viewHeight = height;
            	if (frame != null) {
            		frame.recycle();
            		frame = null;
            	}
            }
    		// Recomputed on every call from the latest setRect: a 1280x720 source in a 640x360
    		// view gives 2.0 and 2.0.
    		scaleX = (float) sourceWidth / viewWidth;
    		scaleY = (float) sourceHeight / viewHeight;
            if(frame == null) {
            	// RGB_565 has no alpha channel; the new buffer starts black.
            	frame = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);
            	frame.eraseColor(0xFF000000);
            }
            bitmap = frame;
        }
    	return bitmap;
    }

    public static void setRect(int x, int y, int width, int height) {
    	// Scale is recomputed only in getBitmap, so a new size takes effect on the next getBitmap
    	// call.
    	drawX = x;
    	drawY = y;
    	sourceWidth = width;
    	sourceHeight = height;
    }
    
    public static void drawBitmap(Bitmap bitmap) {
        if ((bitmap != null) && (surfaceView != null)){
        	// lockCanvas returns null when the surface is not ready, and the frame is then
        	// skipped.
        	Canvas canvas = surfaceHolder.lockCanvas();
        	if (canvas != null) {
                Matrix matrix = new Matrix();
               	// The draw position passes through the scale too: drawX 10 with scaleX 2.0 lands
               	// at x 20 on the surface.
               	matrix.postScale(scaleX, scaleY);
               	canvas.setMatrix(matrix);
               	canvas.drawBitmap(bitmap, drawX, drawY, null);
               	surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
        // Cleared even when nothing was drawn, so getBitmap can hand out frame again.
        drawing = false;
    }
    
    private static Handler handler = null;
    
    /**
     * Sets drawing before posting, so getBitmap stops handing out frame until the Handler has
     * drawn it; without a Handler nothing is set or posted.
     */
    public static synchronized void updateBitmap() {
       if(handler != null) {
    	    drawing = true;
    	    handler.sendMessage(handler.obtainMessage());
       }
    }

	public static void setBitmap(Bitmap map) {
		// The supplied bitmap becomes frame and is what the next updateBitmap draws; a later
		// getBitmap with a different size recycles it.
		frame = map;
		bitmapPending = true;
	}
	
	public static void onBitmapDrawCompleted() {
		// Clears the pending-draw flag without drawing, so getBitmap hands out frame again.
		drawing = false;
	}
}
