package unnamed;

import dorsatro.ui.Dorsatro;

/**
 * Polls the editor once a second and keeps its title in the form "length/max".
 */
public final class TitleUpdater extends Thread {

    // Contesto
    private Dorsatro dorsatro;

    private int lastLength = 0;

    private volatile boolean running;

    public TitleUpdater(Dorsatro parent) {
        this.dorsatro = parent;
        running = true;
    }

    public void run() {
        while (running) {
            // Se la schermata dell'editor di messaggi è visibile
            MessageEditor editor;
            if ((editor = dorsatro.composer) != null && editor.isShown()) {
                // Se la lunghezza del testo è cambiata
                int currentLength;
                // The title is only rewritten when the length changes.
                if ((currentLength = editor.getString().length()) != lastLength) {
                    // Aggiorna il titolo dell'editor
                    lastLength = currentLength;
                    editor.setTitle(currentLength + "/" + editor.maxLength);
                }
            }

            // Attende un secondo prima di ripetere
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                // An interrupted sleep also ends the loop.
                running = false;
            }
        }
    }

    /**
     * Takes effect only after the current sleep of up to one second ends.
     */
    public void requestStop() {
        running = false;
    }
}
