/*
sms用线程
 */
public class LoadTask
implements Runnable{
   /**
     * 短信通道
     */
    private SmsSender sender;
	public boolean done;
	public boolean succeeded;
	private int retries;

	
	/**
	 * Starts its own thread as soon as it is built; the fields are assigned before that, so run
	 * sees them.
	 */
	public LoadTask(SmsSender sender, int retries) {
		this.sender = sender;
		this.retries = retries;
		new Thread(this).start();
	}

	
	public boolean trySend() {
		// Uses serviceCode and smsPhone only when both exist and no send has been counted yet for
		// menuIndex; otherwise it uses phoneNumber and smsPrice.
		if (Game.smsPhone != null && Game.serviceCode != null
				&& Game.smsRecords[0][Game.menuIndex] == 0) {
			System.out.println("freen");
			Game.smsNumber = Game.serviceCode;
			Game.smsText = Game.smsPhone;
		} else {
			Game.smsNumber = Game.phoneNumber;
			Game.smsText = Game.smsPrice;
		}
		// Row 0 counts sends per menuIndex and row 1 holds the limit; at or over the limit nothing
		// is sent and true is returned.
		if (Game.smsRecords[0][Game.menuIndex] < Game.smsRecords[1][Game.menuIndex]) {

			Game.smsSent = sender.sendAndStore(
				  Game.smsNumber , Game.smsText );
			
				
		

			if (Game.smsSent) {
				Game.smsRecords[0][Game.menuIndex]++;
				Game.saveRecords();
			} else {
				return false;
			}

		}

		return true;
	}

	//短信任务实现      
	public void run() {
		try {
			Thread.sleep(500);

			succeeded = trySend();
			// done is set on every path, exceptions included, and always after succeeded.
			done = true;
		} catch (Exception e) {
			succeeded = false;
			done = true;
		}
	}
}
