public interface Layout {
	static Point splashOrigin=initSplashOrigin();
	static Point boardArea=new Point(6,7);
	static Point backgroundOrigin=new Point(0,0);
	static Point menuOrigin=new Point(24,25);
	static Point continueOffset=new Point(15,6);
	static Point arrowOffset=new Point(5,7);
	/**
	 * Two boxes, both on the same row (y 39) and spaced 39 apart in x.
	 */
	static Point modeFrames[]=new Point[] {
			new Point(46,39),
			new Point(85,39)};
	static Point modeFrameSize=new Point(38,14);
	static Point soundFrames[]=new Point[] {
			new Point(46,55),
			new Point(69,55)};
	static Point soundFrameSize=new Point(16,14);
	static Point roundCounter=initRoundCounter();
	static Point piecesCounter=new Point(123,188);
	static Point scoreCounter=new Point(72,188);
	static Point timeCounter=new Point(150,188);
	static Point differenceSize=new Point(16,13);
	/**
	 * Double the difference size in each axis: 16x13 gives 32x26.
	 */
	static Point memoryPieceSize=new Point(2*differenceSize.x,2*differenceSize.y);
	static Point pictureOrigin=new Point(8,7);
	static Point cursorOrigin=new Point(8,94);
	static Point gridCellCount=new Point(5,3);
	static Point dialBoxes[]=initDialBoxes();
	static Point yesNoFrames[]=new Point[] {
			new Point(44,136),
			new Point(95,136)};
	static Point yesNoFrameSize=new Point(28,18);
	static Point gameOverOrigin=new Point(16,20);
	static Point againOrigin=new Point(38,110);
	// One glyph of /images/no.png, a strip of 0 to 9 and the pad glyph.
	static Point digitSize=new Point(8,11);
	// Per game mode: its ranking column's offset from the ranking origin.
	static Point rankOffsets[]=new Point[] {
			new Point(0,24),
			new Point(72,24)};
	// Resource names of the MIDI tracks under /audio/.
	static String soundNames[]=new String[] {
			"splash","select","wrong",
			"right","levelup","gameover"};

	static Point initSplashOrigin() {
		return new Point(0,0);
	}

	static Point initRoundCounter() {
		return new Point(24,188);
	}

	static Point[] initDialBoxes() {
		return new Point[] {
				new Point(43,48),
				new Point(43,100)};
	}
}
