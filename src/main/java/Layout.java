public interface Layout {
	static Point titleArea=initTitleArea();
	static Point boardArea=new Point(6,7);
	static Point originArea=new Point(0,0);
	static Point actionPanel=new Point(24,25);
	static Point nodeSize=new Point(15,6);
	static Point gridSize=new Point(5,7);
	/**
	 * Two boxes, both on the same row (y 39) and spaced 39 apart in x.
	 */
	static Point tileBoxes[]=new Point[] {
			new Point(46,39),
			new Point(85,39)};
	static Point arrowBox=new Point(38,14);
	static Point arrowBoxes[]=new Point[] {
			new Point(46,55),
			new Point(69,55)};
	static Point bulletBox=new Point(16,14);
	static Point menuBox=initMenuBox();
	static Point gameBox=new Point(123,188);
	static Point upBox=new Point(72,188);
	static Point leftBox=new Point(150,188);
	static Point tileBox=new Point(16,13);
	/**
	 * Double the tile box in each axis: 16x13 gives 32x26.
	 */
	static Point altBox=new Point(2*tileBox.x,2*tileBox.y);
	static Point dotBox=new Point(8,7);
	static Point infoBox=new Point(8,94);
	static Point quarterBox=new Point(5,3);
	static Point dialBoxes[]=initDialBoxes();
	static Point axisBoxes[]=new Point[] {
			new Point(44,136),
			new Point(95,136)};
	/**
	 * Integer arithmetic: 4*7 is 28 and 5*15/4 truncates 75/4 to 18.
	 */
	static Point pawnBox=new Point(4*7,5*15/4);
	static Point pieceBox=new Point(16,20);
	static Point xBox=new Point(38,110);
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

	// The first point built is discarded; only the second is used.
	static Point initTitleArea() {
		Point result=null;
		result=new Point(0,0);
		result=new Point(0,0);
		return result;
	}

	// The first point built is discarded; only the second is used.
	static Point initMenuBox() {
		Point result=null;
		result=new Point(18,64);
		result=new Point(24,188);
		return result;
	}

	// The single point built first is discarded; only the array is used.
	static Point[] initDialBoxes() {
		Point result[]=null;
		// Unused apart from construction; removing it does not change the returned array.
		Point dummy=new Point(27,5*3);
		result=new Point[] {
				new Point(43,48),
				new Point(43,100)};
		return result;
	}
}
