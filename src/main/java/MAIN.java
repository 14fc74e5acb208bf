/*
 * Starts a background updater, then runs one Status cycle every 15 seconds, without end.
 */
import mylib.Status;
import mylib.Updater;

public class MAIN {

	public static void main(String[] args) {
		Status status=new Status();
		new Updater().Start();
		while(true){
			status.RUN();
			status.LOG("\n\n\n\n\n--------------------------------------\n");
			status.TIMEOUT(15000);
		}
	}
	
}
