/*
 * Draws one frame per execute call from a bitmap sheet, centred on the set position, and steps to
 * the next frame after animationSpeed calls. After the last frame it sets the flag read by
 * isFinished. Before execute is called, setAnimationPatternMax sizes the frame table and
 * setAnimationData must fill each index.
 */
package net.evsavio.aho2329;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import net.evsavio.Tools.Tools;

public class ImageObject {
	private Bitmap bitmap;
	private int drawX;
	private int drawY;
	
	private int animationPattern = 1;
	private int animationSpeed = 1;
	private int animationCount;
	private int animationCurrentIndex;
	private AnimationData[] animationData;

	private boolean finishedFlag;
	
	class AnimationData {
		int getX;
		int getY;
		int getSizeX;
		int getSizeY;
		int putSizeX;
		int putSizeY;
	}
	
	public ImageObject() {
		super();
		// One frame by default; the entry stays null until setAnimationData fills it.
		this.animationData = new AnimationData[this.animationPattern];
	}
	
	public void setBitmap(Bitmap _bitmap) {
		this.bitmap = _bitmap;
	}

	public void setAnimationPatternMax(int _patternMax) {
		// Replaces the whole table, so every frame set earlier is dropped.
		this.animationData = new AnimationData[_patternMax];
		this.animationPattern = _patternMax;
	}
	
	public void setAnimationData(int index, int getX, int getY, int getSizeX, int getSizeY, int putSizeX, int putSizeY) {
		this.animationData[index] = new AnimationData();
		this.animationData[index].getX = getX;
		this.animationData[index].getY = getY;
		this.animationData[index].getSizeX = getSizeX;
		this.animationData[index].getSizeY = getSizeY;
		this.animationData[index].putSizeX = putSizeX;
		this.animationData[index].putSizeY = putSizeY;		
	}
	
	public void execute(Canvas canvas) {
		AnimationData animationData = this.animationData[this.animationCurrentIndex];
		// Example: with putSize 64 by 64 and position (100,100), the frame is drawn from (68,68).
		Tools.draw_image(canvas, this.bitmap, drawX - animationData.putSizeX / 2, drawY - animationData.putSizeY / 2, 
				animationData.putSizeX, animationData.putSizeY, 
				animationData.getX, animationData.getY, animationData.getSizeX, animationData.getSizeY, null);
		animationCount++;
		// The index is never wrapped, so execute must not be called again once isFinished is true.
		if (animationCount >= animationSpeed) {
			animationCount = 0;
			animationCurrentIndex++;
			if (animationCurrentIndex >= animationPattern) {
				finishedFlag = true;
			}
		}
	}
	
	public boolean isFinished() {
		return finishedFlag;
	}
	
	public void setPosition(int _x, int _y) {
		this.drawX = _x;
		this.drawY = _y;
	}
}
