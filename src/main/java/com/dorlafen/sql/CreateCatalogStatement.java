package com.dorlafen.sql;

/**
 * CREATE CATALOG [IF NOT EXISTS] name, statement code 2. ifNotExists is null without IF NOT EXISTS.
 */
class CreateCatalogStatement extends BaseRecord {

    protected String name;
    protected Boolean ifNotExists;

    /**
     * Only the code, the name and the flag are set. Nothing is checked when the record is built.
     */
    protected CreateCatalogStatement(String name,Boolean ifNotExists)
    {
        // Statement code 2, CREATE_CATALOG.
        type = 2;
        this.name=name;
        this.ifNotExists=ifNotExists;
    }

}
