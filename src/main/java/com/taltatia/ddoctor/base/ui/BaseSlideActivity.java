/*
 * An empty subclass that inherits all of BaseActivity, with slideFinish() still false.
 */
package com.taltatia.ddoctor.base.ui;

public class BaseSlideActivity extends BaseActivity {
}
