package com.selrinix.mapdkb3dsecure
