package com.valteza.fzdianda.bean.user;

import com.valteza.fzdianda.bean.ListResult;

/**
 * Page of named parameters, each with id, name, code, a value and a default value, all strings
 * except id.
 */
public class ParameterDataResult extends ListResult<ParameterDataResult.Data> {
    private static final long serialVersionUID = 1L;

    public static class Data {
        public int id;
        public String name;
        public String code;
        public String value;
        public String defaultValue;
    }
}
