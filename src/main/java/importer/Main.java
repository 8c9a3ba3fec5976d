package importer;

import javax.swing.JFrame;

/**
 * Точка входа, создаем главную форму и выходи
 *
 */
public class Main
{
    /**
     * Entry point: build the main frame; closing it ends the application.
     */
    public static void main(String[] args) {
        MainFrame mainForm = new MainFrame();
        mainForm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        mainForm.setVisible(true);
    }
}
