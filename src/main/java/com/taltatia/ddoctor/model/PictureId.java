package com.taltatia.ddoctor.model;

/*
{
	"err_no": 0,
	"data": {
	"pid": "PICJeQE07LT0U8qLorteb6jUcdE99U080"
	}
}
*/
public class PictureId
{
	public String pid;
}
