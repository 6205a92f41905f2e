/*
 * License page that shows a bundled text resource in a read-only area. The page stays incomplete,
 * with an error message, until the Accept checkbox is ticked. createControl builds the widgets,
 * fills them through loadLicense and starts unaccepted; the checkbox listener then switches
 * completeness on each change.
 */
package hu.almera.installer.wizard;

import hu.almera.installer.Activator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class Page1 extends WizardPage implements IWizardPage {
	
	/**
	 * Shown whenever the checkbox is clear, both at creation and after unticking.
	 */
	private String errorMsg = "Please accept the license";

	public Page1(String pageName) {
		super(pageName);
		setTitle("License");
		setDescription("The software license");
		setImageDescriptor(Activator.getImage("new_cheatsheet_wiz.png"));
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayout(new GridLayout ());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setFont(parent.getFont());
		setControl(composite);
		
		Text text = new Text(composite, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.WRAP);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Button check = new Button(composite, SWT.CHECK);
		check.setText("&Accept");
		check.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		
		check.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button w = (Button) e.widget;
				if (w.getSelection()) {
					setErrorMessage(null);
					setPageComplete(true);
				} else {
					setErrorMessage(errorMsg);
					setPageComplete(false);
				}
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		try {
			String license = loadLicense();
			text.setText(license);
		} catch (IOException e) {
			// If the resource cannot be read the text area stays empty, but the page still builds
			// and acceptance still works.
			e.printStackTrace();
		}
		
		// Starts incomplete so Next stays disabled until the checkbox is first ticked.
		setErrorMessage(errorMsg);
		setPageComplete(false);
	}
	
	private String loadLicense() throws IOException {
		InputStream is = getClass().getResourceAsStream("/lorem.txt");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int b = 0;
		// Copies the stream one byte at a time until read returns -1 at end of stream.
		while ((b = is.read()) != -1) {
			baos.write(b);
		}
		baos.flush();
		is.close();
		// Bytes are decoded with the platform default charset.
		String license = new String(baos.toByteArray());
		baos.close();
		return license;
	}

}
