	/**
	 * Base for the game screen: a count hook, decimal score text, and the command list when hidden
	 * mid-run.
	 */
	public class CounterCanvas extends BaseCanvas
	{
		
		public void onCountChanged(int counter)
		{
		}
		
		public String formatScore(int i)
		{
			return i + "";
		}
		
		
		public void hideNotify()
		{
			boolean showList = active && !isPaused();
			super.hideNotify();
			if (showList)
			{
				showCommandList();
			}
		}
	}
