package com.valteza.fzdianda.activity;

/**
 * The same container for the login, register and binding flows.
 */
public class ContainerActivity2 extends ContainerActivity {
}
