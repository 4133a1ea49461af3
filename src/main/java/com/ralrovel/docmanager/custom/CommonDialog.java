/*
 * Dialog that sets its content from a layout resource id given at construction; the three-argument
 * form also passes a theme to Dialog.
 */
package com.ralrovel.docmanager.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class CommonDialog extends Dialog{
    Context context;
    int layoutRes;

    /**
     * This constructor leaves layoutRes at its default 0, which is what onCreate then passes on.
     */
    public CommonDialog(Context context){
        super(context);
        this.context = context;
    }

    public CommonDialog(Context context,int resLayout){
        super(context);
        this.context = context;
        this.layoutRes = resLayout;
    }

    public CommonDialog(Context context,int theme,int resLayout){
        super(context,theme);
        this.context = context;
        this.layoutRes = resLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The id is read here at creation, not in the constructor.
        setContentView(layoutRes);
    }


}
