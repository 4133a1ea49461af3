/*
 * Shows a themed form dialog with a title, an order number, an address and a count of
 * ArchiveEntity items, and collects text from two input fields. The confirm button starts
 * disabled, and FengTiaoWatch enables and recolors it only while etfengtiao holds text. Confirm
 * passes both field texts to OnConfirmListener and cancel calls OnCancelListener; neither click
 * dismisses the dialog. dialogShow stops spotting on the QRCodeView and hides its rectangle before
 * showing, so scanning pauses while the form is open.
 */
package com.ralrovel.docmanager.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.ralrovel.docmanager.R;
import com.ralrovel.docmanager.entity.ArchiveEntity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HuiFengDialog extends Dialog {

    private OnCancelListener conCancelListener;
    private OnConfirmListener confirmListener;
    private Context context;
    private String orderno,address,title;
    private List<ArchiveEntity> archiveQrActivityList;
    private EditText etfengtiao,etbeizhu;
    private Button btnconfirm;

    public interface OnCancelListener{
         void OnCancel();
    }

    public interface OnConfirmListener{
        void OnConfirm(String fengTiao,String beiZhu);
    }

    /**
     * This constructor sets no fields; onCreate reads the title, list, context and listeners,
     * which only the seven-argument constructor fills.
     */
    public HuiFengDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * text becomes the title; archiveQrActivityList is read only for its size in onCreate, so it
     * must be non-null by then.
     */
    public HuiFengDialog(Context context, String orderno, String address,List<ArchiveEntity> archiveQrActivityList,String text, OnConfirmListener onConfirmListener,OnCancelListener onCancelListener){
        super(context, R.style.Dialog);
        this.context=context;
        this.orderno=orderno;
        this.address=address;
        this.archiveQrActivityList=archiveQrActivityList;
        this.confirmListener=onConfirmListener;
        this.conCancelListener=onCancelListener;
        this.title=text;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_huifeng_form);
        TextView tvorderno=(TextView) findViewById(R.id.tv_dialog_orderno);
        TextView tvaddress=(TextView) findViewById(R.id.tv_dialog_address);
        final TextView tvjznumber=(TextView) findViewById(R.id.tv_dialog_jznumber);
        TextView tvtitle=(TextView)findViewById(R.id.tv_dialog_title);
        tvtitle.setText(title);
        etfengtiao=(EditText) findViewById(R.id.et_dialog_fengtiao);
        etbeizhu=(EditText) findViewById(R.id.et_dialog_beizhu);
        Button btncancel=(Button) findViewById(R.id.btn_cancel);
        btnconfirm=(Button) findViewById(R.id.btn_confirm);
        // Stays disabled until FengTiaoWatch sees at least one character in etfengtiao.
        btnconfirm.setEnabled(false);
        etfengtiao.setFocusable(true);
        etfengtiao.setFocusableInTouchMode(true);
        etfengtiao.requestFocus();

        //用于展示键盘
        Timer timer=new Timer();
        // Waits 200 ms so the field is attached and focused before the keyboard is requested; this
        // runs on a Timer thread, not the UI thread, and the task then cancels the timer so that
        // thread ends.
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager)context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(etfengtiao, 0);
                timer.cancel();
            }
        }, 200);


        tvorderno.setText("运单号："+orderno);
        tvaddress.setText(address);
        // The count is the list size at creation time, e.g. three entities give "共3卷卷宗"; later
        // list changes do not update the text.
        tvjznumber.setText("共"+archiveQrActivityList.size()+"卷卷宗");
        etfengtiao.addTextChangedListener(new FengTiaoWatch());//利用回调监听输入框输入内容

        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Called without a null check, so a listener must be supplied.
               conCancelListener.OnCancel();
            }
        });

        btnconfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Texts are read at click time; the button is enabled only while etfengtiao has
              // text, so the first string is non-empty here, while etbeizhu may be empty.
              confirmListener.OnConfirm(etfengtiao.getText().toString(),etbeizhu.getText().toString());
            }
        });

    }

    /**
     * 用于展示对话框,并关闭二维码扫描框
     */
    public void dialogShow(QRCodeView mQrCodeView) {
        mQrCodeView.stopSpotAndHiddenRect();
        show();
    }

    /**
     * Inner (non-static) class so it can reach btnconfirm and context of the enclosing dialog;
     * only afterTextChanged acts.
     */
    public class FengTiaoWatch implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Length is checked, not trimmed content, so a single space is enough to enable
            // confirm.
            if (s.length() > 0) {
                btnconfirm.setEnabled(true);
                btnconfirm.setTextColor(context.getResources().getColor(R.color.white));
                btnconfirm.setBackgroundColor(context.getResources().getColor(R.color.colorCorner));
            }else{
                // Clearing the field back to empty disables the button again and restores the
                // black-on-gray look.
                btnconfirm.setEnabled(false);
                btnconfirm.setTextColor(context.getResources().getColor(R.color.black));
                btnconfirm.setBackgroundColor(context.getResources().getColor(R.color.gray_btn_shallow));
            }

        }
    }


}
