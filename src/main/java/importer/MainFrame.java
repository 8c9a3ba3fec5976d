/*
 * Copies food groups, products and composition rows from an .mdb database, read with Jackcess,
 * into a target .sqlite file that is handled by the manager classes. The user picks both files
 * through prefilled defaults or file choosers, and the import button runs doImport on the event
 * thread. doImport reads the Groups, Products and Composition tables whole into vectors through
 * the shared db handle and closes it. It then writes one group at a time and uses each new group
 * id to re-own that group's products, and each new complex product id to re-own its composition
 * rows.
 */
package importer;

import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.Table;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Map;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import manager.ComplexManager;
import manager.GroupManager;
import manager.ProductManager;

import products.ComplexProduct;
import products.ProdGroup;
import products.ProductInBase;

public class MainFrame extends JFrame implements ActionListener {
    /**
     * Action command strings that tie each button to its branch in actionPerformed.
     */
    private static final String START_IMPORT_FROM_DIACALC = "start import from diacalc";
    private static final String START_IMPORT_FROM_DIABET = "start import from diabet";
    private static final String SEARCH_DIACALC = "search diacalc base";
    private static final String SEARCH_DIACALCJ = "search diacalcj base";
    private static final String SEARCH_DIABET = "search diabet2000 base";

    private JLabel lblSourceDiaCalc;
    private JTextField fldSourceDiaCalc;
    private JLabel lblTarget;
    private JTextField fldTarget;
    private JButton btnDoImportFromDiaCalc;
    private JButton btnSearchDiaCalc;

    private JButton btnSearchDiaCalcJ;

    private JLabel lblSourceDiabet;
    private JTextField fldSourceDiabet;
    private JButton btnSearchDiabet;
    private JButton btnDoImportFromDiabet;

    /**
     * Source database handle, opened anew by each doImport and released by closeSource on every
     * path after a successful open.
     */
    private Database db;
    /**
     * Default file names, resolved against the working directory, that prefill the path fields
     * when such a file exists there.
     */
    private static final String DiaCalcBaseName = "base.mdb";
    private static final String DiaCalcJBaseName = "base.sqlite";

    public MainFrame() {
        super();
        this.setTitle("Импорт из баз DiaCalc 2.04");

        lblSourceDiaCalc = new JLabel("Источник база DiaCalc 2.04");
        fldSourceDiaCalc = new JTextField(30);
        // A relative name is kept as typed; searchFile later replaces it with an absolute path.
        if(new File(DiaCalcBaseName).exists())
        {
            fldSourceDiaCalc.setText(DiaCalcBaseName);
        }
        else
        {
            fldSourceDiaCalc.setText("");
        }
        // The field is read-only, so its text changes only through the file chooser.
        fldSourceDiaCalc.setEditable(false);
        btnSearchDiaCalc = new JButton("...");
        btnSearchDiaCalc.addActionListener(this);
        btnSearchDiaCalc.setActionCommand(SEARCH_DIACALC);

        btnDoImportFromDiaCalc = new JButton("Начать импорт из базы DiaCalc");
        btnDoImportFromDiaCalc.addActionListener(this);
        btnDoImportFromDiaCalc.setActionCommand(START_IMPORT_FROM_DIACALC);

        lblTarget = new JLabel("Получатель база DiaCalcJ");
        fldTarget = new JTextField(30);
        if(new File(DiaCalcJBaseName).exists())
        {
            fldTarget.setText(DiaCalcJBaseName);
        }
        else
        {
            fldTarget.setText("");
        }
        fldTarget.setEditable(false);
        btnSearchDiaCalcJ = new JButton("...");
        btnSearchDiaCalcJ.addActionListener(this);
        btnSearchDiaCalcJ.setActionCommand(SEARCH_DIACALCJ);

        // The horizontal group is parallel and the vertical one sequential, so the components
        // stack as rows: label, path field beside its "..." button, label, path field beside its
        // button, then the import button.
        GroupLayout gl = new GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(gl);
        gl.setAutoCreateGaps(true);
        gl.setAutoCreateContainerGaps(true);
        gl.setHorizontalGroup(
                gl.createParallelGroup().
                        addComponent(lblSourceDiaCalc).
                        addGroup(gl.createSequentialGroup().
                                addComponent(fldSourceDiaCalc).
                                addComponent(btnSearchDiaCalc)).
                        addComponent(lblTarget).
                        addGroup(gl.createSequentialGroup().
                                addComponent(fldTarget).
                                addComponent(btnSearchDiaCalcJ)).
                        addComponent(btnDoImportFromDiaCalc)
        );
        gl.setVerticalGroup(
                gl.createSequentialGroup().
                        addComponent(lblSourceDiaCalc).
                        addGroup(gl.createParallelGroup().
                                addComponent(fldSourceDiaCalc).
                                addComponent(btnSearchDiaCalc)).
                        addComponent(lblTarget).
                        addGroup(gl.createParallelGroup().
                                addComponent(fldTarget).
                                addComponent(btnSearchDiaCalcJ)).
                        addComponent(btnDoImportFromDiaCalc)
        );
        this.pack();
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Any command that matches none of the branches below is ignored.
        String command = actionEvent.getActionCommand();
        if(START_IMPORT_FROM_DIACALC.equals(command))
        {
            doImport();
            return;
        }
        if(SEARCH_DIACALC.equals(command))
        {
            searchDiacalc();
            return;
        }
        if(SEARCH_DIACALCJ.equals(command))
        {
            searchDiacalcj();
            return;
        }
    }
    private void searchDiacalc()
    {
        // A cancelled chooser returns null, which clears the field, so a later import stops at the
        // existence check.
        String filename = searchFile(DiaCalcBaseName,"mdb");
        if(filename != null)
        {
            fldSourceDiaCalc.setText(filename);
        }
        else
        {
            fldSourceDiaCalc.setText("");
        }
    }
    private void searchDiacalcj()
    {
        String filename = searchFile(DiaCalcJBaseName,"sqlite");
        System.out.println(filename);
        if(filename != null)
        {
            fldTarget.setText(filename);
        }
        else
        {
            fldTarget.setText("");
        }
    }
    private String searchFile(String name, String extension)
    {
        // The dialog opens in the process working directory, and with the all-files filter turned
        // off it lists only files with the given extension, described by the default file name.
        JFileChooser fileChooser = new JFileChooser(new File(System.getProperty("user.dir")));
        fileChooser.setAcceptAllFileFilterUsed(false);
        FileNameExtensionFilter f = new FileNameExtensionFilter(name,extension);
        fileChooser.setFileFilter(f);
        int res = fileChooser.showOpenDialog(this);

        if(res == JFileChooser.APPROVE_OPTION)
        {
            return fileChooser.getSelectedFile().getAbsolutePath();
        }
        return null;
    }

    private void doImport()
    {
        // Refuses when both paths are the same text or when either file is not on disk, before the
        // source is opened.
        if(fldSourceDiaCalc.getText().equals(fldTarget.getText()) ||
                (!new File(fldSourceDiaCalc.getText()).exists()) ||
                (!new File(fldTarget.getText()).exists()) )
        {
            JOptionPane.showMessageDialog(this,"Имена файлов источника и цели должны различаться\nИли файлы должны существовать");
            return;
        }
        try {
            db = Database.open(new File(fldSourceDiaCalc.getText()));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,"Неверно указано имя файла\n"+e.getLocalizedMessage());
            return;
        }
        // The tables are read fully into memory first, so the source is closed before anything is
        // written to the target.
        Vector<ProdGroup> lstGroup = new Vector<ProdGroup>();
        Vector<ProductInBase> products = new Vector<ProductInBase>();
        Vector<ProductInBase> complexProducts = new Vector<ProductInBase>();
        Vector<ComplexProduct> compositions = new Vector<ComplexProduct>();
        ProductInBase tmpPrInBase;
        Map<String,Object> rowGroup;
        Map<String,Object> rowProd;
        Map<String,Object> rowCompl;

        System.out.println("Groups/////////////////////////");
        try {
            Table tbl = db.getTable("Groups");
            while ((rowGroup = tbl.getNextRow()) != null) {
                // The third constructor argument is given as 0 for every group read here, as it is
                // for each product below.
                lstGroup.add(new ProdGroup(getInt(rowGroup,"Cod"),getString(rowGroup,"Name"),0));
            }
        } catch (Exception e) {
            closeSource();
            JOptionPane.showMessageDialog(this,"Неудалось открыть таблицу Groups\n"+e.getLocalizedMessage());
            return;
        }
        System.out.println("Products/////////////////////////");
        try {
            Table tbl = db.getTable("Products");
            while ((rowProd = tbl.getNextRow()) != null) {
                // Row values go through the get helpers below, so a null column becomes 0, an
                // empty string or false. A value of an unexpected type throws ClassCastException,
                // which the catch reports as a failure to open the table.
                tmpPrInBase = new ProductInBase(getString(rowProd,"Name"),getFloat(rowProd,"WH"),getFloat(rowProd,"FAT"),getFloat(rowProd,"UG"),
                        getInt(rowProd,"GI"),getFloat(rowProd,"Weigth"),getInt(rowProd,"KeyField"),getBool(rowProd,"Aggregate"),
                        getInt(rowProd,"GroupCod"),0);
                // Products are split by isComplex, because only complex products need their own
                // new id to re-own composition rows.
                if (tmpPrInBase.isComplex()) {
                    complexProducts.add(tmpPrInBase);
                } else {
                    products.add(tmpPrInBase);
                }
            }
        } catch (Exception e) {
            closeSource();
            JOptionPane.showMessageDialog(this,"Неудалось открыть таблицу Products\n"+e.getLocalizedMessage());
            return;
        }
        System.out.println("Composition/////////////////////////");
        try {
            Table tbl = db.getTable("Composition");
            while ((rowCompl = tbl.getNextRow()) != null) {
                compositions.add(new ComplexProduct(getString(rowCompl,"Name"),getFloat(rowCompl,"WH"),getFloat(rowCompl,"FAT"),getFloat(rowCompl,"UG"),
                        getInt(rowCompl,"GI"),getFloat(rowCompl,"Weigth"),getInt(rowCompl,"KeyField"),getInt(rowCompl,"Owner")));
            }
        } catch (Exception e) {
            closeSource();
            JOptionPane.showMessageDialog(this,"Неудалось открыть таблицу Composition\n"+e.getLocalizedMessage());
            return;
        }
        closeSource();
        System.out.println("gr="+lstGroup.size()+" pr="+products.size()+" prCm="+complexProducts.size()+" cmpl="+compositions.size());
        // With no groups nothing is written, even if the Products table had rows.
        if(lstGroup.size() > 0) {
            int addGr = 0;
            int addPr = 0;
            int addCm = 0;

            GroupManager grManager = new GroupManager(fldTarget.getText());
            ProductManager prManager = new ProductManager(fldTarget.getText());
            ComplexManager cmManager = new ComplexManager(fldTarget.getText());
            // каждую группу добавляем в конец списка, ее продукты переводим на новый id группы
            while (lstGroup.size() > 0) {
                // The group is always taken from the head of the list and removed after it is
                // written, so the loop ends once every group has been handled once.
                ProdGroup currGroup = lstGroup.firstElement();
                Vector<ProdGroup> existGr = grManager.getGroups(0);
                // The new group goes after the last entry currently returned by getGroups(0). For
                // example, if that entry has sort index 7, the group gets 8; with no groups it
                // gets 1.
                int sortInd = 1;
                if (existGr.size() > 0) {
                    sortInd = existGr.get(existGr.size() - 1).getSortInd() + 1;
                }
                currGroup.setSortInd(sortInd);
                grManager.addGroup(currGroup,0);
                addGr++;
                // The id the target assigned to this group; its products are switched to it below.
                int grID = grManager.getLastInsertedId();
                lstGroup.remove(0);
                Vector<ProductInBase> groupProducts = new Vector<ProductInBase>();
                // Walking from the end down lets the loop drop matches as it goes, since a removal
                // only shifts positions this pass has already checked. For products [A(g1), B(g2),
                // C(g1)] and group g1: i=3 takes C, i=2 skips B, i=1 takes A, which leaves [B] and
                // gives groupProducts [C, A].
                for(int i = products.size();i > 0;i--)
                {
                    ProductInBase pr = products.get(i-1);
                    // The comparison uses the group's id from the source, while pr.getOwner()
                    // holds GroupCod. Products whose owner matches no group are never written and
                    // stay in the vector.
                    if(currGroup.getId() == pr.getOwner())
                    {
                        pr.setOwner(grID);
                        groupProducts.add(pr);
                        products.remove(pr);
                    }
                }
                if(groupProducts.size() > 0)
                {
                    addPr+=groupProducts.size();
                    prManager.addCollectionProducts(groupProducts,grID);
                }
                for(int i = complexProducts.size();i >0;i--)
                {
                    ProductInBase pr = complexProducts.get(i-1);
                    if(currGroup.getId() == pr.getOwner())
                    {
                        pr.setOwner(grID);
                        // Complex products are added one at a time rather than as a collection,
                        // because each one's new id must be read straight after its own insert.
                        prManager.addProdInBase(pr);
                        int prID = prManager.getLastInsertedId();
                        complexProducts.remove(pr);
                        addPr++;
                        Vector<ComplexProduct> productComposition = new Vector<ComplexProduct>();
                        for(int j = compositions.size();j >0;j--)
                        {
                            // pr.getId() still holds the source KeyField, because only the owner
                            // was rewritten. Composition rows are matched against it and then
                            // re-owned to the new prID.
                            if(pr.getId() == compositions.get(j-1).getOwner())
                            {
                                ComplexProduct compositionRow = compositions.get(j-1);
                                compositionRow.setOwner(prID);
                                compositions.remove(compositionRow);
                                productComposition.add(compositionRow);
                            }
                        }
                        if(productComposition.size() >0)
                        {
                            addCm+=productComposition.size();
                            cmManager.addComplexProducts(productComposition,prID);
                        }
                    }
                }
            }
            System.out.println("add gr"+addGr+" pr="+addPr+" cm="+addCm);
            Toolkit.getDefaultToolkit().beep();
            JOptionPane.showMessageDialog(this,"Импорт завершен");
            // After a completed import the button is disabled, so the import cannot be run again
            // from this window.
            btnDoImportFromDiaCalc.setEnabled(false);
        }
        else
        {
            JOptionPane.showMessageDialog(this,"Добавять нечего");
        }
    }
    /**
     * Closes the source base once its tables are read or a read has failed, so the file is not
     * held open while the window stays up.
     */
    private void closeSource()
    {
        // Any failure on close is only printed, so the caller's dialog and return still go ahead.
        try {
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Gives 0.0 for a missing or null column; otherwise the value must be a Double, which is
     * narrowed to float.
     */
    private Float getFloat(Map<String,Object> row,String field)
    {
        Float res = 0.0f;
        Object obj = row.get(field);
        if(obj != null)
        {
            res = ((Double)obj).floatValue();
        }
        return res;
    }
    /**
     * Gives an empty string for a missing or null column; any other value is turned into text with
     * toString.
     */
    private String getString(Map<String,Object> row,String field)
    {
        String res = "";
        Object obj = row.get(field);
        if(obj != null)
        {
            res = obj.toString();
        }
        return res;
    }
    /**
     * Gives 0 for a missing or null column; a value that is not an Integer throws
     * ClassCastException.
     */
    private Integer getInt(Map<String,Object> row,String field)
    {
        Integer res = 0;
        Object obj = row.get(field);
        if(obj != null)
        {
            res = ((Integer)obj);
        }
        return res;
    }
    /**
     * Gives false for a missing or null column; a value that is not a Boolean throws
     * ClassCastException.
     */
    private Boolean getBool(Map<String,Object> row,String field)
    {
        Boolean res = false;
        Object obj = row.get(field);
        if(obj != null)
        {
            res = ((Boolean)obj);
        }
        return res;
    }


}
