package org.cocos2dx.lib;

public final class R {
	private R() {
	}

	public static final class string {
		public static final int app_name=0x7f040000;
		
		private string() {
		}
	}

	public static final class drawable {	
		public static final int top=0x7f010003;	
		public static final int bottom=0x7f010000;
		
		private drawable() {
		}
	}
}
