/*
 * Sets up a translucent OpenGL surface with an 8-bit RGBA, 16-bit depth config and installs a
 * SellevioRenderer on it. Touch input becomes down, up and move codes for the renderer, and moves
 * are sent only for pointer ids below MAX_NB_POINTERS whose integer position changed. Key,
 * accelerometer and close requests, and any caller runnable, are posted to the renderer thread
 * with queueEvent.
 */
package com.sellevio.android;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

class SellevioView extends GLSurfaceView {
    public final static int SELLEVIO_TOUCH_DOWN = 0;
    public final static int SELLEVIO_TOUCH_UP   = 1;
    public final static int SELLEVIO_TOUCH_MOVE = 2;
    /**
     * Sizes the position arrays; pointer ids at or above this are ignored for moves.
     */
    public final static int MAX_NB_POINTERS = 2;

	public SellevioView(Context context) {
		super(context);

		// -1 differs from any non-negative coordinate, so each pointer's first move there is
		// forwarded.
		for (int i=0; i<MAX_NB_POINTERS; ++i) {
		    m_position_x[i] = -1;
		    m_position_y[i] = -1;
		}

		// The alpha channel is what lets the translucent format below take effect; no stencil
		// buffer is requested.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);

		getHolder().setFormat(PixelFormat.TRANSLUCENT);

		m_renderer = new SellevioRenderer(context);

		setRenderer(m_renderer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer index bits so POINTER_DOWN and POINTER_UP match the cases
        // below.
        int action = event.getActionMasked();
        // One MOVE event carries every pointer; x of 10.2 then 10.8 truncates to 10 both times, so
        // no move is sent.
        if (action == MotionEvent.ACTION_MOVE) {
            int nb = event.getPointerCount();
            for(int i=0; i<nb; ++i) {
                int pointer_id = event.getPointerId(i);
                if (pointer_id < MAX_NB_POINTERS) {
                    int x = (int) event.getX(i);
                    int y = (int) event.getY(i);
                    if (x != m_position_x[pointer_id] || y != m_position_y[pointer_id]) {
                        m_position_x[pointer_id] = x;
                        m_position_y[pointer_id] = y;
                        m_renderer.onTouchEvent(SELLEVIO_TOUCH_MOVE, pointer_id, x, y);
                    }
                }
            }
        } else if (!SellevioActivity.s_activity.m_video.TouchEvent()) {
            // Reached only when the video's TouchEvent() returns false; otherwise non-move events
            // are consumed without reaching the renderer.
            final int index = event.getActionIndex();
            final int pointer_id = event.getPointerId(index);
            // Each case that falls through to the renderer call sets this.
            int sellevio_action = -1;
            switch(action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                sellevio_action = SELLEVIO_TOUCH_DOWN;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                sellevio_action = SELLEVIO_TOUCH_UP;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture releases every pointer still down
                for (int i=0; i<event.getPointerCount(); ++i)
                    m_renderer.onTouchEvent(SELLEVIO_TOUCH_UP, event.getPointerId(i), (int) event.getX(i), (int) event.getY(i));
                return true;
            default:
                // Any other action is left unhandled.
                return false;
            }
            // Reports only the pointer named by the action index, not the other pointers still
            // down.
            m_renderer.onTouchEvent(sellevio_action, pointer_id, (int) event.getX(index), (int) event.getY(index));
        }

		// Returning true keeps the gesture's later MOVE and UP events coming to this view.
		return true;
	}

	public boolean KeyDown(final int keyCode, KeyEvent event) {
	    queueEvent(new Runnable() {
	        public void run() {
	            m_renderer.onKeyDown(keyCode);
	        }
	    });
	    // Only the back key is reported as handled.
	    return (keyCode == KeyEvent.KEYCODE_BACK);
	}

	public boolean KeyUp(final int keyCode, KeyEvent event) {
	    queueEvent(new Runnable() {
	        public void run() {
	            m_renderer.onKeyUp(keyCode);
	        }
	    });
	    return false;
	}

	public void CloseApplication() {
	    queueEvent(new Runnable() {
	        public void run() {
	            m_renderer.CloseApplication();
	            // After this runs on the renderer thread, GetRenderer returns null.
	            m_renderer = null;
	        }
	    });
	}

    public void SetAccelerometerValues(final float[] values) {
        queueEvent(new Runnable() {
            public void run() {
                // The array itself is handed over and read later on the renderer thread.
                m_renderer.SetAccelerometerValues(values);
            }
        });
    }

    public SellevioRenderer GetRenderer() {
        return m_renderer;
    }
    
    public void RunOnRendererThread(Runnable r) {
        queueEvent(r);
    }
    
	SellevioRenderer m_renderer;
	/**
	 * Last integer position per pointer id, used to drop unchanged moves.
	 */
	int[] m_position_x = new int[MAX_NB_POINTERS];
	int[] m_position_y = new int[MAX_NB_POINTERS];
}
