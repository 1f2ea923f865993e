package com.jaldefen.certificate.repository;

import com.jaldefen.interfaces.IntPassword;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Questa classe crea un JDialog per l'inserimento e la restituzione della password.
 */
public class DialogPassword extends JDialog implements IntPassword {

    private String message;
    private GridBagLayout contentLayout = new GridBagLayout();
    private GridBagLayout panelLayout = new GridBagLayout();
    private GridBagLayout buttonLayout = new GridBagLayout();
    private JPanel inputPanel = new JPanel(panelLayout);
    private JPanel buttonPanel = new JPanel(buttonLayout);
    private JPasswordField passwordField = new JPasswordField();
    private JLabel messageLabel = new JLabel();
    private JButton okButton = new JButton("OK");
    private JButton cancelButton = new JButton("Annulla");
		private JFrame owner;

    /** Possibile scelta dell'utente: OK */
    public static int OK = 1;
    /** Possibile scelta dell'utente: Annulla*/
    public static int ANNULLA = 2;
    private int choice;

    /**
     * Costruttore
     * @param owner il frame che chiama il dialog
     * @param title titolo del frame
     * @param message messaggio d'informazione dell'utente
     */
    public DialogPassword(JFrame owner, String title, String message) {
        super(owner, title, true);
        this.message = message;
				this.owner = owner;
    }

    /** Inizializza il dialog */
    public boolean init() {
        try {
            // Pannello principale
            this.getContentPane().setLayout(contentLayout);
            this.getContentPane().setSize(100,100);

            // campo inserimento password
            passwordField.setColumns(20);
            passwordField.setEnabled(true);
            messageLabel.setText(message);

            // inserimento password
            inputPanel.setMaximumSize(new Dimension(130, 58));
            inputPanel.setMinimumSize(new Dimension(36, 58));
            inputPanel.setPreferredSize(new Dimension(330, 58));
            getContentPane().add(inputPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                    ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 20, 10), 0, 0));
            inputPanel.add(passwordField, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                    ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 20, 10), 0, 0));
            inputPanel.add(messageLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 10, 0, 5), 0, 0));

            getContentPane().add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                    ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 20, 10), 0, 0));
            buttonPanel.add(okButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                    ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 20, 10), 0, 0));
            buttonPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                    ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 20, 10), 0, 0));
            showDialog();
            this.setSize(200,200);

            // aggiunge i listeners di actionPerformed ai bottoni
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onOk(e);
                }
            });
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onCancel(e);
                }
            });
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Restituisce la password inserita dall'utente, oppure null */
    public String getPassword() {
        // a choice made on an earlier showing does not count
        choice = ANNULLA;
        this.setVisible(true);
        if (choice == OK) {
            char[] buffer = passwordField.getPassword();
            passwordField.setText("");
            return new String(buffer);
        } else
            return null;
    }

    /** Avvisa l'utente che ha inserito una password errata */
    public void passwordError() {
      JOptionPane.showMessageDialog(this, "Password errata", "Attenzione", JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Distrugge il dialog
     * @return true se la distruzione è avvenuta con successo, false altrimenti
     */
    public boolean destroy() {
        try {
            this.dispose();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    void onOk(ActionEvent e) {
        this.choice = OK;
        this.dispose();
    }
    void onCancel(ActionEvent e) {
        this.choice = ANNULLA;
        this.dispose();
    }

    /**
     * Restituisce la scelta compiuta dall'utente
     * @return DialogPassword.OK o DialogPassword.ANNULLA
     */
    public int getScelta() { return this.choice; }

    /** Posiziona il dialog al centro dello schermo */
    public void showDialog() {
        // centra il dialog sullo schermo
        Dimension dialogSize = this.getPreferredSize();
        Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        if (dialogSize.height > screenSize.height) dialogSize.height = screenSize.height;
        if (dialogSize.width > screenSize.width) dialogSize.width = screenSize.width;
        setLocation((screenSize.width  / 2) - (dialogSize.width / 2), (screenSize.height / 2) - (dialogSize.height / 2));
    }
}
