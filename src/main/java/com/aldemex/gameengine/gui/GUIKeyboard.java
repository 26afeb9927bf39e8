package com.aldemex.gameengine.gui;

import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.aldemex.gameengine.GameEngine;

/**
 * Single shared instance; text and nativeTextField are static, so every user sees the same text
 * and view.
 */
public class GUIKeyboard
{  
    // Constantes de valores de tecla.
    public final static char KeyReturn = 13;
    public final static char KeyDelete = 9;
    
    // Constantes de tipos de teclado.
    public final static int TypeDefault = 0;
    public final static int TypeNumeric = 1;

    // Instancia compartida de GUIKeyboard.
    static GUIKeyboard instance = null;
    
    // Número máximo de caracteres que admite el teclado.
    public static int textMaxLength;
    
    // Si está a true el teclado está visible
    boolean visible = false;
    
    // Indica si estaba abierto el teclado.
    boolean wasKeyboardVisible;
    
    // Altura del teclado.
    float keyboardHeight;
    
    // Tipo de teclado. 
    int keyboardType = TypeDefault;
    
    // Campo de texto activo.
    int activeNativeTextField;
    
    // Delegado de eventos de teclado.
    Listener delegate;
    
    /**
     * View que representa el campo de texto.
     */
    static DummyEdit nativeTextField;
    
    private GUIKeyboard()
    {
    }
    
    /**
     * Devuelve la instancia compartida de GUIKeyboard.
     *
     */
    public static GUIKeyboard sharedKeyboard()
    {
        if (instance == null)
            instance = new GUIKeyboard();
        return instance;
    }
    
    /**
     * Muestra el teclado.
     * @param txt Texto inicial.
     * @param length Número máximo de caracteres del teclado.
     */
    
    public void show(String txt, int length)
    {
    	textMaxLength = length;
    	show(txt);
    }
    
    public void show(String txt)
    {
    	// A null txt is replaced with a placeholder, so later appends and deletes never work on
    	// null.
    	if (txt == null)
    		text = "texto forzado, revisar";
    	else
    		text = txt;
    	
        // View and IME calls must run on the UI thread, so visible becomes true only once the
        // runnable runs, possibly after show returns.
        GameEngine.sharedEngine().mainActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {            	
            	// The view is created and added to the layout on the first show only, then reused.
            	if (nativeTextField == null)
            	{
	               	nativeTextField = new DummyEdit(GameEngine.sharedEngine().getContext());
	               	GameEngine.sharedEngine().getLayout().addView(nativeTextField);
	            }
	                
            	nativeTextField.setVisibility(View.VISIBLE);            	
            	// The IME attaches to the focused view, so focus must be taken before
            	// showSoftInput.
            	nativeTextField.requestFocus();
            	
                InputMethodManager imm = (InputMethodManager)GameEngine.sharedEngine().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(nativeTextField, 0);               
                visible = true;
            }
        });

    }
    
    /**
     * Oculta el teclado.
     */
    public void hide()
    {
        // Does nothing before the first show, since the view does not exist yet.
        if (nativeTextField != null)
        {  
            nativeTextField.setVisibility(View.GONE);
            
            InputMethodManager imm = (InputMethodManager)GameEngine.sharedEngine().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nativeTextField.getWindowToken(), 0);
            visible = false;
        }
    }
    
    /**
     * Indica si el teclado está visible.
     */
    public boolean isVisible()
    {
        return visible;
    }
    
    /**
     * Indica el tipo del teclado.
     * @param keyboardType Tipo del teclado
     */
    public void setKeyboardType(int keyboardType)
    {
        this.keyboardType = keyboardType;
    }
    
    /**
     * Asigna el delegado de eventos del teclado.
     */
    public void setDelegate(Listener delegate)
    {
        this.delegate = delegate;
    }
    
    /*
     * Devuelve el texto actual del teclado.
     */

    public String getTextValue()
    {
        return text;
    }
    
    public void setTextValue(String txtValue)
    {
    	text = txtValue;
    }
        
    
    /*
     * ESTO ES DEL DUMMY
     */
    
    static String text;
    
    /**
     * Dummy EditText used for event translation
     */
    class DummyEdit extends View implements View.OnKeyListener {
       
        InputConnection ic;

        public DummyEdit(Context context) {
            super(context);
            // Focusable in touch mode, so requestFocus succeeds while the user is touching the
            // screen.
            setFocusableInTouchMode(true);
            setFocusable(true);
            setOnKeyListener(this);
        }
       
        @Override
        public boolean onCheckIsTextEditor() {
           // Returning true makes the IME treat this plain View as a text editor and ask it for an
           // input connection.
           return true;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
           // Consumes every key event except non-printing ones that are neither down nor up.
           if (!event.isPrintingKey()
                   && (event.getAction() != KeyEvent.ACTION_DOWN)
                   && (event.getAction() != KeyEvent.ACTION_UP)) {
               return false;
           }
           return true;
        }
       
        @Override
        public boolean onKeyPreIme (int keyCode, KeyEvent event)
        {
             // Evento del IME al soltar BACK o ENTER
        	 if((event.getAction()==KeyEvent.ACTION_UP) && (keyCode==KeyEvent.KEYCODE_BACK || keyCode==KeyEvent.KEYCODE_ENTER)) {
	              if(delegate != null)
	             	 delegate.keyboardKeyPressed(KeyReturn);
             } else
            	 return super.onKeyPreIme(keyCode, event);
    		 
        	 return true;
        	 
        }
       
        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // A new connection is built each time the IME binds; the last one is kept in ic.
            ic = new SDLInputConnection(this, true);
            
            // Stops the IME from taking the full screen with its own text field.
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            
            if (keyboardType == TypeNumeric)
                outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
            
            return ic;
        }
    }
    
    class SDLInputConnection extends BaseInputConnection
    {
       public SDLInputConnection(View targetView, boolean fullEditor)
       {
          super(targetView, fullEditor);
       }
      
       @Override
       public boolean sendKeyEvent(KeyEvent event)
       {
           Log.d("GUIKeyboard", "sendKeyEvent keyCode:"+ event.getKeyCode());
           
           int keyCode = event.getKeyCode();
          
           // Only key-down events act; key-up events are consumed and other actions get the
           // default handling.
           if(event.getAction() == KeyEvent.ACTION_DOWN){
        	   
        	   if (event.isPrintingKey()) {
                   // Printing keys go through commitText, so the text and the delegate are updated
                   // in one place.
                   commitText(String.valueOf((char) event.getUnicodeChar()), 1);
               } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                   // Removes the last char; with one char or none the text becomes empty.
                   if(text.length() > 1)
                      text = text.substring(0, text.length()-1);
                   else
                      text = "";
                   
                   if(delegate != null)
                      delegate.textChanged(text);
               } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                 Log.d("GUIKeyboard", "back pressed");
              
               } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                 if(delegate != null)
                	 delegate.keyboardKeyPressed(KeyReturn);
              }
          
        	  return true;
           }
           
           if(event.getAction() == KeyEvent.ACTION_UP) {
        	   return true;
           }
                      
           return super.sendKeyEvent(event);
       }
      
       @Override
       public boolean commitText(CharSequence text, int newCursorPosition)
       {
              // The parameter hides the static field, so the class name is needed to append to the
              // shared text.
              GUIKeyboard.text += text.toString();
              
              if(delegate != null)
              {
            	  // Only the first char is reported as the key even for multi-char commits; an
            	  // empty commit reports no key.
            	  if(text.length() > 0)
            		  delegate.keyboardKeyPressed(text.charAt(0));
            	  delegate.textChanged(GUIKeyboard.text);
              }
              
              Log.d("GUIKeyboard", "commitText text: "+ text.toString() +" cursorPos: " + newCursorPosition);
              
              return super.commitText(text, newCursorPosition);
       }
      
       @Override
       public boolean setComposingText(CharSequence text, int newCursorPosition)
       {
              Log.d("GUIKeyboard", "setComposingText text: "+ text.toString() +" cursorPos: " + newCursorPosition);
              // Composing text is only logged and passed on; it reaches text only once committed.
              return super.setComposingText(text, newCursorPosition);
       }
      
    }
    
    /**
     * Interfaz de escuchador de eventos de teclado.
     */
    public interface Listener
    {
        /**
         * Se llama cada vez que se pulsa una tecla
         * 
         * @param key clave pulsada.
         */
        void keyboardKeyPressed(char key);

        /**
         * Se llama cada vez que cambia el texto
         * 
         * @param text Texto que tiene actualmente el teclado.
         */
        void textChanged(String text);
    }
}
