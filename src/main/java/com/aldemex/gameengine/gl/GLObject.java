package com.aldemex.gameengine.gl;

/**
 * Clase base para objetos que utilizan OpenGL.
 */
public interface GLObject {
		
	/**
	 * Debe fijar los valores asociados a OpenGL,
	 * usado cuando se pierde el contexto de OpenGL.
	 */
	public void reloadGLObject();
}
