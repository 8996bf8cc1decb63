/*
 * A view that is redrawn with a request code and a downloaded image path.
 */
package com.prinotix.network;

public interface IAsychronousView {
	public boolean hasAsychronousImage();
	public String getAsychronousImageURL();
	public void redraw(int reqCode, String imagePath);

}
