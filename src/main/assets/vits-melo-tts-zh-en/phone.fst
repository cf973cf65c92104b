placeholder phone.fst
