/**
 * thread for performing loading
 */
public class ActionThread extends Thread{
    public WCorporations host;
    public short mode = 0;
    public ActionThread(WCorporations caller){
        host = caller;
        mode = 0;
    }
    public void run(){
        // Spins without pausing until another thread assigns host.game, so run only gets past here
        // once that assignment has happened.
        while (host.game == null){
            //wait until the game exists
        }
        if (host.game != null){ 
            // Mode 0 loads the images, sets screen state 1 and queues the main menu with item 1
            // selected through the menu's pending-action fields, which MenuScreen.tick consumes on
            // a later update.
            if (mode == 0){
                host.game.loadImages();
                host.game.screenState = 1;
                if (host.game.menu != null){
                    host.game.menu.actionParam = 1;
                    host.game.menu.actionCode = 0;
                    host.game.menu.actionPending = true;
                }
            }else if (mode == 1){
                // Mode 1 picks screen state 3 for level type 31 and screen state 2 for any other
                // type.
                if(host.game.level.levelType == 31){ 
                    host.game.screenState = 3;
                }else
                host.game.screenState = 2;
            }
        }
    }
}
